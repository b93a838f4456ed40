/*
 * Integration tests for the MySQL starter, run against the example application's database and its
 * Redis-backed insert lock. The first test checks that the common mapper does batch insert, select
 * and delete, and that generated ids are filled in. The second checks that repeated locked inserts
 * of the same name add a row only once. The third boots only the auto-configuration with
 * StringRedisTemplate hidden from the class loader, and checks that no lock aspect is registered.
 */
package com.gitee.garsafen.develop.mysql;

import static org.assertj.core.api.Assertions.assertThat;

import com.gitee.garsafen.develop.mysql.example.ExampleApplication;
import com.gitee.garsafen.develop.mysql.example.ExampleApplication.User;
import com.gitee.garsafen.develop.mysql.example.ExampleApplication.UserMapper;
import com.gitee.garsafen.develop.mysql.example.ExampleApplication.UserService;
import com.gitee.garsafen.develop.mysql.util.InsertRedisLockAop;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = ExampleApplication.class)
class DevelopMysqlTest {

    /**
     * Unique prefix for each test instance, so names and their lock keys do not collide with rows
     * or keys left by earlier runs.
     */
    private final String run = "t" + System.nanoTime();

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private UserService userService;

    @Test
    void commonMapperInsertsListReadsAndDeletes() {
        List<User> users = List.of(User.of(run + "a"), User.of(run + "b"));
        assertThat(userMapper.insertList(users)).isEqualTo(2);
        // insertList writes the generated keys back into the same User objects, so ids are checked
        // on the input list.
        assertThat(users).allSatisfy(user -> assertThat(user.id).isNotNull());
        assertThat(userMapper.selectByPrimaryKey(users.get(1).id).name).isEqualTo(run + "b");
        assertThat(userMapper.deleteByPrimaryKey(users.get(1).id)).isEqualTo(1);
        assertThat(userMapper.selectByPrimaryKey(users.get(1).id)).isNull();
    }

    @Test
    void insertRedisLockLetsOnlyTheFirstCallPerKeyThrough() {
        assertThat(userService.add(User.of(run))).isEqualTo(1);
        // Same name, so same lock key: the test expects the insert to be refused, returning 0, and
        // only one matching row.
        assertThat(userService.add(User.of(run))).isEqualTo(0);
        assertThat(userMapper.select(User.of(run))).hasSize(1);
        // The anonymous subclass is still a User, but the distinct name gives a new key, so this
        // insert goes through.
        assertThat(userService.add(new User() {{ name = run + "s"; }})).isEqualTo(1);

        // An example with every field null adds no conditions, so this counts all rows in the
        // table.
        int count = userMapper.selectCount(new User());
        // With a null name, the test expects no insert and an unchanged row count.
        assertThat(userService.add(new User())).isEqualTo(0);
        assertThat(userMapper.selectCount(new User())).isEqualTo(count);
    }

    @Test
    void noLockWithoutStringRedisTemplate() {
        // Only MysqlAutoConfiguration is loaded, which isolates the conditional on
        // StringRedisTemplate being on the classpath.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(MysqlAutoConfiguration.class))
                .withClassLoader(new FilteredClassLoader(StringRedisTemplate.class))
                .run(context -> assertThat(context).doesNotHaveBean(InsertRedisLockAop.class));
    }
}
