/*
 * Orders brand beans by the first character of Fpinyin, uppercased: entries starting with A–Z come
 * first in letter order, then all others by character code. For example "b" against "D" gives 66 -
 * 68 = -2, so "b" sorts first; an empty Fpinyin throws at charAt(0).
 */
package com.cyvolin.yalong.utils;

import com.cyvolin.yalong.bean.ClassifyBrandBean;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ClassifyBrandBean> {
    @Override
    public int compare(ClassifyBrandBean lhs, ClassifyBrandBean rhs) {
        return sort(lhs,rhs);
    }
    private int sort(ClassifyBrandBean lhs, ClassifyBrandBean rhs){
        int lhs_ascii=0;
        int rhs_ascii=0;
        lhs_ascii = (int) lhs.Fpinyin.toUpperCase().charAt(0);
        rhs_ascii = (int) rhs.Fpinyin.toUpperCase().charAt(0);
        // 字母开头的排在前面，非字母开头的排在后面
        if(lhs_ascii >= 65 && lhs_ascii <= 90){
            if(rhs_ascii >= 65 && rhs_ascii <= 90){
                return lhs_ascii-rhs_ascii;
            }else{
                return -1;
            }
        } else{
            if(rhs_ascii >= 65 && rhs_ascii <= 90){
                return 1;
            }else{
                return lhs_ascii-rhs_ascii;
            }
        }
    }
}
