package com.rscja.ht.lfilepickerlibrary.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

//内存
public class MemoryConstant {
    //单位
    @Retention(RetentionPolicy.SOURCE)
    public @interface Unit {
    }
}
