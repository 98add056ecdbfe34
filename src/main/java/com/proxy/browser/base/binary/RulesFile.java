/*
 * Holds the absolute path of rules.acl in the app's files directory, computed once at class load,
 * so App.onCreate must have set the context first.
 */
package com.proxy.browser.base.binary;

import com.proxy.browser.app.App;

import java.io.File;

/**
 * Description: 规则文件路径定义类
 */
public class RulesFile {

    /**
     * rules.acl 文件路径
     */
    public static final String rulesPath = App.getAppContext().getFilesDir() + File.separator + "rules.acl";

    private static RulesFile instance;

}
