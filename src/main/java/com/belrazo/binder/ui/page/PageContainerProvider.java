/*
 * Holds one process-wide AbsPageContainerFactory and creates the default PageContainerFactory on
 * first request unless another one was set.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class PageContainerProvider {
    private final static Logger logger = LoggerFactory.getLogger(PageContainerProvider.class);
    private static AbsPageContainerFactory factory;

    private PageContainerProvider() {
    }

    public static AbsPageContainerFactory getPageContainerFactory() {
        if (factory == null) {
            synchronized (PageContainerProvider.class) {
                // Checked again inside the class lock so that callers racing on the first request
                // create only one default factory.
                if (factory == null) {
                    factory = new PageContainerFactory();
                }
            }
        }

        return factory;
    }

    public static void setPageContainerFactory(AbsPageContainerFactory factory) {
        // Replaces the factory for later calls; setting null makes the next get create the default
        // again.
        PageContainerProvider.factory = factory;
    }
}
