/*
 * Holds three public string fields, each null until assigned.
 */
package com.ralvivo.kidneystone.data;

public class Analyze {
    public String code;
    public String name;
    public String extra;

    public Analyze() {

    }
}
