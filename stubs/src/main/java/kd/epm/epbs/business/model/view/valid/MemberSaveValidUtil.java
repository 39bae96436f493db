// Stand-in for the base module's member code rule: rejects codes with characters that tree paths, ids or lists use as separators.
package kd.epm.epbs.business.model.view.valid;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;

public class MemberSaveValidUtil {

    private static final Pattern SPECIAL = Pattern.compile("[!@#$%^&*=|\\\\/,;:'\"<>?`~\\t]");

    public static void checkNumber(String number) {
        Matcher m = SPECIAL.matcher(number);
        if (m.find()) {
            throw new KDBizException("编码不能包含特殊字符“" + m.group() + "”。");
        }
    }
}
