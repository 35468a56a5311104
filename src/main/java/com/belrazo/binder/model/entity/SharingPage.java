package com.belrazo.binder.model.entity;

/**
 * A page being shared in a meet (a screen share's page).
 */
public class SharingPage extends BinderPage {
}
