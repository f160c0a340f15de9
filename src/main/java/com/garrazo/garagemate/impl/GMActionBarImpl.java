/*
 * Contract for an action bar with a title, a show call and a back-target page class.
 */
package com.garrazo.garagemate.impl;

public interface GMActionBarImpl {

    public String getTitle();
    public void setTitle(String title);
    public void show();
    public Class getTargetBackPage();
    public void setTargetBackPage(Class targetBackPageClass);
}
