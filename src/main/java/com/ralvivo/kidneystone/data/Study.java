/*
 * Holds a study's code, name and extra text as plain public fields.
 */
package com.ralvivo.kidneystone.data;

@SuppressWarnings("unused")
public class Study {
    /**
     * 研究代码
     */
    public String code;
    /**
     * 研究名称
     */
    public String name;
    /**
     * 额外信息
     */
    public String extra;
}
