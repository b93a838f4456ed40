/*
 * Shared mapper interface combining tk.mybatis basic CRUD operations with batch list insertion for
 * any entity type.
 */
package com.gitee.garsafen.develop.mysql.config;

import tk.mybatis.mapper.annotation.RegisterMapper;
import tk.mybatis.mapper.common.BaseMapper;
import tk.mybatis.mapper.common.special.InsertListMapper;

@RegisterMapper
public interface CommonMapper<T> extends BaseMapper<T>, InsertListMapper<T> {
}
