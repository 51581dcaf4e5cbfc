/*
 * Key and value pair; buildRequest adds each one as a form field.
 */
package com.obveren.szy.network;

public class Param {

    String key;

    String value;

    public Param() {
    }

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
