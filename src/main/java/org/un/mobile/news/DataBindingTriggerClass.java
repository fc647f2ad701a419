/*
 * Declares an empty public class with no fields or methods.
 */
package org.un.mobile.news;

@SuppressWarnings("javadoc")
public class DataBindingTriggerClass {/**/}
