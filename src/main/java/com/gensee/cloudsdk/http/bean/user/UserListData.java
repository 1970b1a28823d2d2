/*
 * One page of a user list: four paging numbers plus the CloudUser entries for that page, each held
 * exactly as set with no checks.
 */
package com.gensee.cloudsdk.http.bean.user;

import java.util.List;

/**
 *  描述 ：聚合用户列表
 */

public class UserListData {

    /**
     * The four numbers are stored independently; nothing here keeps totalPages, pageSize or
     * totalCounts consistent with each other or with the list's size.
     */
    private int totalPages;
    private int pageNum;
    private int totalCounts;
    private int pageSize;
    /**
     * Null until set; getList returns the same reference that was stored.
     */
    private List<CloudUser> list;


    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
    
    public int getTotalPages() {
        return totalPages;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
    
    public int getPageNum() {
        return pageNum;
    }

    public void setTotalCounts(int totalCounts) {
        this.totalCounts = totalCounts;
    }
    
    public int getTotalCounts() {
        return totalCounts;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    public int getPageSize() {
        return pageSize;
    }

    public void setList(List<CloudUser> list) {
        this.list = list;
    }
    
    public List<CloudUser> getList() {
        return list;
    }
}
