/*
 * Gives controllers two pagination helpers. startPage reads paging parameters from the current
 * request and sets up PageHelper, and result wraps the queried list in a PageInfo. startPage must
 * be called just before the list query, because PageHelper applies to the next query on the same
 * thread.
 */
package com.dortavel.ipcbutlerwindows.controller;

import cn.hutool.core.convert.Convert;

import com.dortavel.ipcbutlercommon.common.result.Result;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * web层通用数据处理：分页
 */
public class BaseController {

    /**
     * 从请求参数 pageNum/pageSize 设置分页，两者都有时才分页
     */
    protected void startPage() {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // Convert.toInt gives null for a missing or non-numeric value. For example, pageNum=2 with
        // no pageSize leaves the query unpaged.
        Integer pageNum = Convert.toInt(request.getParameter("pageNum"));
        Integer pageSize = Convert.toInt(request.getParameter("pageSize"));
        if (pageNum != null && pageSize != null) {
            PageHelper.startPage(pageNum, pageSize);
        }
    }

    /**
     * 返回分页数据（含总数）
     */
    protected <T> Result<PageInfo<T>> result(List<T> list) {
        // For a list from a paged query, PageInfo takes the total from the query; otherwise the
        // total is the list size.
        return Result.ok(new PageInfo<>(list));
    }
}
