/*
 * Mutable holder for one public string, set by the constructor and open to direct reads and
 * writes.
 */
package com.proxy.browser.model;

public class Payload {
    public String data;

    public Payload(String input) {
        data = input;
    }
}
