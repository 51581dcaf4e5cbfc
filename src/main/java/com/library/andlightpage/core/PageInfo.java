/*
 * Serializable record of a page's name, class and free-form params string; clazz and params have
 * getters, and toString prints all three.
 */
package com.library.andlightpage.core;

import java.io.Serializable;

public class PageInfo implements Serializable {

    /**
     * name
     */
    private String name;

    /**
     * class
     */
    private Class clazz;

    /**
     * 其他参数
     */
    private String params;

    public Class getClazz() {
        return clazz;
    }

    public String getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "Page{" +
                "mName='" + name + '\'' +
                ", mClazz='" + clazz + '\'' +
                ", mParams='" + params + '\'' +
                '}';
    }
}
