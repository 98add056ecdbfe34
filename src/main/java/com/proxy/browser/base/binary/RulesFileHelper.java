package com.proxy.browser.base.binary;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RulesFileHelper {

    /**
     * 创建规则文件
     */
    public static void createDefaultRules() {
        File rulesFile = new File(RulesFile.rulesPath);
        // An existing file is kept as it is, whatever it contains.
        if(rulesFile.exists()) {
            return;
        }

        FileWriter writer = null;
        try {
            // Overwrite mode; on IOException nothing is reported and no partial file is kept, so
            // rulesFileExists can be used to check.
            writer = new FileWriter(rulesFile, false);
            writer.write("[proxy_all]");
        } catch (IOException e) {
            rulesFile.delete();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    rulesFile.delete();
                }
            }
        }
    }

    /**
     * 检查规则文件“rules.acl”是否存在
     */
    public static boolean rulesFileExists() {
        File file = new File(RulesFile.rulesPath);
        return file.exists();
    }
}
