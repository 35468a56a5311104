package com.belrazo.binder.ui.page;

import android.content.Context;

/**
 * Creates the container that shows a page of the given type (a Constants.BinderPageType value).
 * Set another one through PageContainerProvider to change how pages are shown.
 */
public abstract class AbsPageContainerFactory {
    public abstract PageContainer create(Context context, int pageType);
}
