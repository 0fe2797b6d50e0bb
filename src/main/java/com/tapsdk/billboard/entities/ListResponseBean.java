/*
 * Generic list reply holding a success flag and a typed item list.
 */
package com.tapsdk.billboard.entities;

import java.util.List;

/**
 * 列表返回结构：{"success": true, "data_list": [...]}
 */
public class ListResponseBean<T> {
    public boolean success;
    public List<T> dataList;
}
