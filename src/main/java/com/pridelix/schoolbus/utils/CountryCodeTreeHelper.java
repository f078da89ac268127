/*
 * Sorts a flat country list into sections in place. Each country gets a letter from getLetter, and
 * the list is ordered by letter with "#" last, then by Chinese-locale collation within a letter. A
 * header row is inserted wherever the letter changes. Chinese names take their letter from the
 * pinyin of the first character, and other names from their first character after accents are
 * split off.
 */
package com.pridelix.schoolbus.utils;

import com.pridelix.schoolbus.entity.CountryCodeEntity;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 国家列表按首字母排序并插入字母标题行
 */
public class CountryCodeTreeHelper {

    /**
     * 就地重排 data.getData()：按首字母（中文取首字拼音的首字母）A-Z 分组，没有字母的归到最后的 "#"，
     * 组内按名称排序；每组前插入一行标题，countryCode 为 "-1"，countryName 为该字母。
     */
    public static void sortCountryCodeData(CountryCodeEntity data) {
        List<CountryCodeEntity.DataBean> list = data.getData();
        // Letters are computed once per bean here instead of inside every comparison, and
        // IdentityHashMap keys them on the bean object itself.
        Map<CountryCodeEntity.DataBean, String> letters = new IdentityHashMap<>();
        for (CountryCodeEntity.DataBean bean : list) {
            letters.put(bean, getLetter(bean.getCountryName()));
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(list, (a, b) -> {
            String la = letters.get(a), lb = letters.get(b);
            if (!la.equals(lb)) {
                // Example: "#" against "B" returns 1, so "#" sorts after B; "A" against "B"
                // compares the strings, which puts A first.
                return "#".equals(la) ? 1 : "#".equals(lb) ? -1 : la.compareTo(lb);
            }
            return collator.compare(a.getCountryName(), b.getCountryName());
        });
        List<CountryCodeEntity.DataBean> sorted = new ArrayList<>();
        String last = null;
        for (CountryCodeEntity.DataBean bean : list) {
            String letter = letters.get(bean);
            // Example: the sorted letters A, A, B produce header A, item, item, header B, item.
            // Because equal letters are adjacent after sorting, each letter gets exactly one
            // header.
            if (!letter.equals(last)) {
                CountryCodeEntity.DataBean header = new CountryCodeEntity.DataBean();
                header.setCountryCode("-1");
                header.setCountryName(letter);
                sorted.add(header);
                last = letter;
            }
            sorted.add(bean);
        }
        // Clearing and refilling keeps the same list object, so anyone holding data.getData() sees
        // the new order. An empty list stays empty, with no headers.
        list.clear();
        list.addAll(sorted);
    }

    private static String getLetter(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        // 去掉变音符号，如 "Åland" 归到 A
        char c = Normalizer.normalize(name, Normalizer.Form.NFD).charAt(0);
        // For a non-Chinese character pinyin4j returns null, so c keeps the accent-stripped
        // character; for a Chinese one such as 中 the first reading "zhong1" gives Z.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
            c = pinyin[0].charAt(0);
        }
        c = Character.toUpperCase(c);
        // Digits, punctuation and letters outside A-Z after upper-casing all fall into "#".
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
