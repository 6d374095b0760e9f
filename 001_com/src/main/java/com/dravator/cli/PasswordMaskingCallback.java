/*
 * Hides password values in "connect to" command lines, both on screen while they are typed and in
 * the saved history.
 */
package com.dravator.cli;

import org.apache.commons.lang3.StringUtils;
import org.jline.reader.MaskingCallback;

public final class PasswordMaskingCallback implements MaskingCallback {

    @Override
    public String display(String line) {
        // Only lines that start with "connect to" and contain "password=", in any letter case, are
        // changed; all other lines are returned as they are.
        if (StringUtils.startsWithIgnoreCase(line, "connect to")
                && StringUtils.containsIgnoreCase(line, "password=")) {
            final StringBuilder maskedLine = new StringBuilder();
            // Characters are copied until the copied text ends with "password="; after that each
            // character becomes '*' until a ';' ends the value. "connect to db;password=ab;x"
            // displays as "connect to db;password=**;x", so the length of the line stays the same.
            boolean isPassword = false;
            for (int i = 0; i < line.length(); ++i) {
                if (!isPassword) {
                    maskedLine.append(line.charAt(i));
                    if (StringUtils.endsWithIgnoreCase(maskedLine, "password=")) {
                        isPassword = true;
                    }
                } else if (line.charAt(i) == ';') {
                    isPassword = false;
                    maskedLine.append(';');
                } else {
                    maskedLine.append('*');
                }
            }
            return maskedLine.toString();
        }
        return line;
    }

    @Override
    public String history(String line) {
        if (StringUtils.startsWithIgnoreCase(line, "connect to")
                && StringUtils.containsIgnoreCase(line, "password=")) {
            // Each password value becomes exactly five asterisks whatever its length, and $1 keeps
            // the key's original case: "PASSWORD=secret;" is saved as "PASSWORD=*****;". An empty
            // value does not match [^;]+ and is left unchanged.
            final String pattern = "(?i)(password)=([^;]+)";
            return line.replaceAll(pattern, "$1=*****");
        }
        return line;
    }
    
}
