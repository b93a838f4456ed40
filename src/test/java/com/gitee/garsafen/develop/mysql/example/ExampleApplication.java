/*
 * Minimal Spring Boot application used by the tests and runnable by hand, mapping User to the
 * example_user table with a database-generated id. UserMapper gets its CRUD methods from
 * CommonMapper through the mapper scan. UserService offers two insert paths, and only the User
 * overload carries the Redis insert lock. main inserts each argument through the locked path, then
 * inserts the same names again in one batch through the mapper, which skips the lock, and prints
 * every row.
 */
package com.gitee.garsafen.develop.mysql.example;

import com.gitee.garsafen.develop.mysql.annotation.InsertRedisLock;
import com.gitee.garsafen.develop.mysql.config.CommonMapper;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;
import tk.mybatis.mapper.annotation.KeySql;
import tk.mybatis.spring.annotation.MapperScan;

@SpringBootApplication
@MapperScan("com.gitee.garsafen.develop.mysql.example")
public class ExampleApplication {

    @Table(name = "example_user")
    public static class User {
        @Id
        @KeySql(useGeneratedKeys = true)
        public Integer id;
        public String name;

        public static User of(String name) {
            User user = new User();
            user.name = name;
            return user;
        }
    }

    public interface UserMapper extends CommonMapper<User> {
    }

    @Service
    public static class UserService {
        private final UserMapper userMapper;

        public UserService(UserMapper userMapper) {
            this.userMapper = userMapper;
        }

        /**
         * Has no lock annotation, so repeated names are inserted without any check.
         */
        public int add(String name) {
            return userMapper.insert(User.of(name));
        }

        /**
         * Lock key is built from this prefix and the user's name property; the aspect applies only
         * when the call goes through the Spring proxy.
         */
        @InsertRedisLock(keyPrefix = "example:user:", keyProperty = "name")
        public int add(User user) {
            return userMapper.insert(user);
        }
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        UserMapper userMapper = context.getBean(UserMapper.class);
        UserService userService = context.getBean(UserService.class);
        List<User> users = new ArrayList<>();
        for (String name : args) {
            System.out.println("add " + name + ": " + userService.add(User.of(name)));
            users.add(User.of(name));
        }
        // Goes straight to the mapper, so names already added above are inserted a second time.
        System.out.println("insertList: " + userMapper.insertList(users));
        for (User user : userMapper.selectAll()) {
            System.out.println(user.id + " " + user.name);
        }
        // Closing the context shuts down the connection pool and Redis client so the JVM can exit.
        context.close();
    }
}
