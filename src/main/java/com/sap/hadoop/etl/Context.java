/*
 * Registers ETL steps with named dependencies and runs them as threads, starting each step only
 * after every step it depends on has finished. addStep stores two copies of each dependency list:
 * waitingSteps shrinks as steps finish, while waitingStepsOriginal keeps the full list for
 * validation and completion counting. runSteps is meant to be called after all steps are added. It
 * prepares the remote working folder and rejects self, missing and cyclic dependencies. It then
 * polls every 1.5 seconds, moving each step from waiting to running to done, and a step reporting
 * an error aborts the run with a RuntimeException.
 */
package com.sap.hadoop.etl;

import com.sap.hadoop.conf.ConfigurationManager;
import com.sap.hadoop.conf.IFileSystem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Context implements IContext {
    private final static Logger LOG = Logger.getLogger(Context.class.getName());
    /**
     * Step objects by name; with overwrite set, a later addStep under the same name replaces the
     * earlier entry.
     */
    private Map<String, StepBase> stepMap = new HashMap<String, StepBase>();
    /**
     * Unfinished dependencies per step not yet started; a step leaves this map when it starts, and
     * a null or empty list makes it available.
     */
    private Map<String, List<String>> waitingSteps = new HashMap<String, List<String>>();
    /**
     * Running and done steps are keyed by name, each holding that step's original dependency list.
     */
    private Map<String, List<String>> runningSteps = new HashMap<String, List<String>>();
    /**
     * Full dependency lists as given to addStep, never shrunk; its size is the total step count
     * that allDone compares against.
     */
    private Map<String, List<String>> waitingStepsOriginal = new HashMap<String, List<String>>();
    private Map<String, List<String>> doneSteps = new HashMap<String, List<String>>();

    private ConfigurationManager configurationManager;

    /**
     * Package-level factory used by ContextFactory; the configuration supplies the remote folder,
     * database connection and file system.
     */
    static IContext getInstance(ConfigurationManager configurationManager) {
        Context context = new Context();
        context.configurationManager = configurationManager;
        return context;
    }

    @Override
    public String getRemoteWorkingFolder() {
        return configurationManager.getRemoteFolder();
    }

    /**
     * Copies the dependency list twice so setStepDone can remove entries from the waiting copy
     * without touching the caller's list or the copy kept for validation. Example: C added with
     * [A, B] leaves waitingSteps C=[A, B]; after A and B finish it is C=[], so getAvailableSteps
     * returns C.
     */
    public void addStep(StepBase step, List<String> dependencyStepNames, boolean overwrite) throws ETLStepContextException {
        // Duplicate names are rejected only when overwrite is false; every convenience overload
        // passes true, so those replace silently.
        if (stepMap.get(step.getStepName()) != null && !overwrite)
            throw new ETLStepContextException("Step '" + step.getStepName() + "' already exist and overwrite flag is false");

        if (dependencyStepNames == null)
            waitingSteps.put(step.getStepName(), null);
        else
            waitingSteps.put(step.getStepName(), new ArrayList<String>(dependencyStepNames));

        if (dependencyStepNames == null)
            waitingStepsOriginal.put(step.getStepName(), null);
        else
            waitingStepsOriginal.put(step.getStepName(), new ArrayList<String>(dependencyStepNames));

        // Only SQL steps get a database connection; a SQLException is rewrapped keeping the
        // original stack trace.
        if (step instanceof SQLStep) {
            try {
                step.setAttribute(configurationManager.getConnection());
            } catch (SQLException e) {
                ETLStepContextException e2 = new ETLStepContextException(e);
                e2.setStackTrace(e.getStackTrace());
                throw e2;
            }
        }

        // Every step gets the file system, whatever its type.
        try {
            step.setAttribute(configurationManager.getFileSystem());
        } catch (Exception e) {
            ETLStepContextException e2 = new ETLStepContextException(e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }

        System.out.println("waitingSteps.size()=" + waitingSteps.size());
        System.out.println("waitingStepsOriginal.size()=" + waitingStepsOriginal.size());

        stepMap.put(step.getStepName(), step);
    }

    public void addStep(StepBase step) throws ETLStepContextException {
        addStep(step, null, true);
    }

    public void addStep(StepBase step, String... dependencyStepNames) throws ETLStepContextException {
        addStep(step, Arrays.asList(dependencyStepNames), true);
    }

    /**
     * Dependencies are matched by name, so these steps need not be added yet, only before runSteps
     * validates the setup.
     */
    public void addStep(StepBase step, StepBase... dependencyStepBases) throws ETLStepContextException {
        String[] stepNames = new String[dependencyStepBases.length];
        for (int i = 0; i < dependencyStepBases.length; i++) stepNames[i] = dependencyStepBases[i].getStepName();
        addStep(step, Arrays.asList(stepNames), true);
    }

    /**
     * Builds a new set on each call; steps already started are absent because setStepRun removes
     * them from waitingSteps.
     */
    public Collection<StepBase> getAvailableSteps() {
        Collection<StepBase> availableSteps = new HashSet<StepBase>();
        for (Map.Entry<String, List<String>> waitingStep : waitingSteps.entrySet()) {
            if (waitingStep.getValue() == null || waitingStep.getValue().size() == 0)
                availableSteps.add(stepMap.get(waitingStep.getKey()));
        }
        return availableSteps;
    }

    public void setStepRun(StepBase step) {
        // Once removed from waitingSteps, a step is neither returned as available nor started
        // again by runSteps.
        runningSteps.put(step.getStepName(), waitingStepsOriginal.get(step.getStepName()));
        waitingSteps.remove(step.getStepName());
    }

    public void setStepDone(StepBase step) {
        doneSteps.put(step.getStepName(), waitingStepsOriginal.get(step.getStepName()));
        runningSteps.remove(step.getStepName());

        // Strips the finished name from every waiting list; looping over an array copy avoids
        // changing the list being iterated.
        for (Map.Entry<String, List<String>> e : waitingSteps.entrySet()) {
            for (String dependentStep : e.getValue().toArray(new String[e.getValue().size()])) {
                if (dependentStep.equals(step.getStepName()))
                    e.getValue().remove(dependentStep);
            }
        }

    }

    public boolean allDone() {
        // Compares counts only: true once as many distinct names are done as were added; repeated
        // setStepDone calls for one step reuse its key and do not raise the count.
        return doneSteps.size() == waitingStepsOriginal.size();
    }


    /**
     * Rejects a step that lists itself, dependency names that were never added, and steps that
     * wait on each other in a cycle. The missing-names message lists them, comma separated, with
     * the trailing comma dropped.
     */
    private void validateStepSetup() throws ETLStepContextException {
        for (Map.Entry<String, List<String>> e : waitingStepsOriginal.entrySet()) {
            if (e.getValue() != null && e.getValue().contains(e.getKey()))
                throw new ETLStepContextException(" Step '" + e.getKey() + "' can not depend on itself");
        }
        for (Map.Entry<String, List<String>> e : waitingStepsOriginal.entrySet()) {
            List<String> dependentSteps = e.getValue();
            if (dependentSteps != null && !waitingStepsOriginal.keySet().containsAll(dependentSteps)) {
                StringBuilder name = new StringBuilder();
                for (String stepName : dependentSteps) {
                    if (!waitingStepsOriginal.keySet().contains(stepName))
                        name.append("\"").append(stepName).append("\"").append(",");
                }
                throw new ETLStepContextException("When validating \"" + e.getKey() + "\", some of its dependency steps do not exist: " + name.deleteCharAt(name.length() - 1));
            }
        }
        // Resolves each step whose dependencies are all resolved, until no more can be; what remains waits in a cycle.
        Collection<String> resolved = new HashSet<String>();
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Map.Entry<String, List<String>> e : waitingStepsOriginal.entrySet()) {
                if (!resolved.contains(e.getKey()) && (e.getValue() == null || resolved.containsAll(e.getValue()))) {
                    resolved.add(e.getKey());
                    progress = true;
                }
            }
        }
        // Example: A waits on B and B waits on A; neither ever resolves, so resolved stays at 0 of
        // 2 and this throws.
        if (resolved.size() < waitingStepsOriginal.size())
            throw new ETLStepContextException("Some steps depend on each other in a cycle");
    }

    private boolean doInitBeforeRun() throws  ETLStepContextException, Exception {
        IFileSystem fileSystem = configurationManager.getFileSystem();
        String remoteWorkingFolder = getRemoteWorkingFolder();
        // Succeeds when the folder already exists or is created; runSteps ignores the returned
        // value.
        if (fileSystem.exists(remoteWorkingFolder) || fileSystem.mkdirs(remoteWorkingFolder))
            return false;
        throw new ETLStepContextException("Unable to create remote work folder: " + remoteWorkingFolder);
    }


    public void runSteps() throws Exception {
        // The folder is prepared before validation, so it is created even for a setup that then
        // fails validation.
        doInitBeforeRun();
        long startTimeInMilliSec = System.currentTimeMillis();

        validateStepSetup();

        LOG.info("Total Steps: " + waitingStepsOriginal.size());

        Collection<StepBase> availableStepBases = getAvailableSteps();

        // With no step added, nothing can ever start, so the run fails here.
        if (availableStepBases.size() == 0) {
            throw new ETLStepContextException("No available step to run");
        }

        LOG.info("Init: Found " + availableStepBases.size() + " steps to run");

        // Started steps leave waitingSteps right away, so the polling loop below does not start
        // them again.
        for (StepBase s : availableStepBases) {
            s.start();
            setStepRun(s);
        }

        boolean allDone = false;

        do {
            for (StepBase s : availableStepBases) {

                // A step newly added to the set is not alive and still waiting, so this starts it;
                // a step that has started is no longer in waitingSteps and falls to the second
                // branch.
                if (!s.isAlive() && waitingSteps.containsKey(s.getStepName())) {
                    s.start();
                    setStepRun(s);
                } else if (s.finished() && !waitingSteps.containsKey(s.getStepName())) {
                    setStepDone(s);
                }

                if (!s.finished()) {
                    LOG.info("Step : '" + s.getStepName() + "' is running");
                    LOG.info("Step Waiting: " + waitingSteps.size());
                }

                // One failing step stops the whole run immediately; steps still running are left
                // as they are.
                if (s.hasErrorOrException())
                    throw new RuntimeException("\"" + s.getStepName() + "\" got an exception!!!");
            }

            // The set ignores duplicates, so steps whose last dependency just finished join the
            // polled set and are started on the next pass.
            availableStepBases.addAll(getAvailableSteps());

            allDone = allDone();

            // Polling interval; the done check comes before the sleep, so the last pass still
            // waits 1.5 seconds before the loop exits.
            Thread.sleep(1500);

            long endTimeInMilliSec = System.currentTimeMillis();

            // Integer division truncates, so 4999 ms is logged as 4 seconds.
            LOG.info("Run Time: " + ((endTimeInMilliSec - startTimeInMilliSec) / 1000) + " seconds" + "\n\n\n");

        } while (!allDone);

        LOG.info("Total Run Time: " + ((System.currentTimeMillis() - startTimeInMilliSec) / 1000) + " seconds");

    }

    /**
     * Demo run with a single SQL step that has no dependencies.
     */
    public static void main(String[] args) throws Exception {
        ConfigurationManager ExecutionSetting = new ConfigurationManager("demo_user", "<password>");
        IContext context = ContextFactory.createContext(ExecutionSetting);
        SQLStep sc0 = new SQLStep("bad sql");
        sc0.setSql(" SELECT * from abc ");
        context.addStep(sc0);

        context.runSteps();

    }

}
