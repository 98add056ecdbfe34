/*
 * Empty class with no fields or methods; it only provides a type in this package.
 */
package com.proxy.browser.model;

public class Placeholder {

}
