package com.gitee.garsafen.develop.mysql;

import static org.assertj.core.api.Assertions.assertThat;

import com.gitee.garsafen.develop.mysql.example.ExampleApplication;
import com.gitee.garsafen.develop.mysql.example.ExampleApplication.User;
import com.gitee.garsafen.develop.mysql.example.ExampleApplication.UserMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class DevelopMysqlTest {

    private final String run = "t" + System.nanoTime();

    @Autowired
    private UserMapper userMapper;

    @Test
    void commonMapperInsertsListReadsAndDeletes() {
        List<User> users = List.of(User.of(run + "a"), User.of(run + "b"));
        assertThat(userMapper.insertList(users)).isEqualTo(2);
        assertThat(users).allSatisfy(user -> assertThat(user.id).isNotNull());
        assertThat(userMapper.selectByPrimaryKey(users.get(1).id).name).isEqualTo(run + "b");
        assertThat(userMapper.deleteByPrimaryKey(users.get(1).id)).isEqualTo(1);
        assertThat(userMapper.selectByPrimaryKey(users.get(1).id)).isNull();
    }
}
