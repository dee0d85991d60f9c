/*
 * Strips Vietnamese diacritics one character at a time, so the result can serve as a plain file
 * name.
 */
package net.melterio.nhacbuon;

import java.text.Normalizer;

/**
 * Turns a title into a cache file name.
 */
public class UnicodeString {
    private static final String VIETNAMESE = "àáạảãâầấậẩẫăằắặẳẵèéẹẻẽêềếệểễìíịỉĩ"
            + "òóọỏõôồốộổỗơờớợởỡùúụủũưừứựửữỳýỵỷỹ";

    /** Vietnamese letters lose their marks (đ gives d, Đ gives D); all else stays as it was. */
    public String UniReplace(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == 'đ' || c == 'Đ') {
                result.append(c == 'đ' ? 'd' : 'D');
            } else if (VIETNAMESE.indexOf(Character.toLowerCase(c)) >= 0) {
                result.append(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
