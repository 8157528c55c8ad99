/*
 * Public way to obtain a new IContext, wrapping Context's package-level factory method.
 */
package com.sap.hadoop.etl;

import com.sap.hadoop.conf.ConfigurationManager;

public class ContextFactory {
    public static IContext createContext(ConfigurationManager configurationManager) {
        return Context.getInstance(configurationManager);
    }
}
