/*
 * Checks a JSON response against a list of path rules, built by chaining require, nonEmpty, isType
 * and expect. Each path names nested objects followed by a leaf key. validate walks to the object
 * that holds the leaf and lets the rule test the value there, stopping at the first rule that
 * fails.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the data structure of response.
 * <p>
 * Usage:
 * <pre>{@code
 * new ResponseValidator()
 * .nonEmpty("c")
 * .nonEmpty("a", "b")
 * .expect("result", "a", "b", "c")
 * .validate(response);
 * }</pre>
 */
public class ResponseValidator {
    /**
     * Checked in the order they were added.
     */
    private final List<Rule> rules;

    public ResponseValidator() {
        rules = new ArrayList<>();
    }

    public ResponseValidator require(String... path) {
        rules.add(new ExistsRule(path));
        return this;
    }

    public ResponseValidator nonEmpty(String... path) {
        rules.add(new NonEmptyRule(path));
        return this;
    }

    public ResponseValidator isType(Class<?> clazz, String... path) {
        rules.add(new TypeRule(clazz, path));
        return this;
    }

    /**
     * The expected value comes first and the path after it, so expect("result", "a", "b", "c")
     * requires src.a.b.c to equal "result".
     */
    public ResponseValidator expect(Object val, String... path) {
        rules.add(new ValueRule(val, path));
        return this;
    }

    /**
     * 使用 path 规则进行校验.
     *
     * @param src 用于校验的数据源
     * @return true 表示所有规则都通过, 或者没有设置规则
     */
    public boolean validate(JSONObject src) {
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                // A path that cannot be walked, for example because an intermediate key is missing
                // or is not an object, fails validation just like a failed check.
                JSONObject o = resolvePath(src, rule.path);
                if (o != null) {
                    if (!rule.check(o)) {
                        Logger.info("Check '%s' not passed, expect %s", Arrays.toString(rule.path),
                                rule.getClass().getSimpleName());
                        return false;
                    }
                } else {
                    Logger.info("Retrieve '%s' on src failed", Arrays.toString(rule.path));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 按照给定的 path 找到叶子键所在的节点
     *
     * @param root path 路径所基于的父节点, 可以为 null
     * @param path 用于逐级寻找叶子节点的 path
     * @return 叶子键所在的节点, 如果任一节点取不到, 则返回 null
     */
    private JSONObject resolvePath(JSONObject root, String... path) {
        // Every key but the last is followed. Example: path ("a", "b") returns
        // src.optJSONObject("a"), where the rule then looks up "b". A one-key path returns the
        // root itself, and a null or empty path returns null.
        if (path != null && path.length > 0) {
            JSONObject node = root;
            for (int i = 0; i < path.length - 1; i++) {
                if (node != null) {
                    node = node.optJSONObject(path[i]);
                } else {
                    return null;
                }
            }
            return node;
        }
        return null;
    }

    private static class ValueRule extends Rule {
        final Object expected;

        ValueRule(Object expected, String... path) {
            super(path);
            this.expected = expected;
        }

        @Override
        boolean check(JSONObject src) {
            // A string value is compared with the expected value's string form, so expect(5, "n")
            // passes for "5". Other values need equals, so Integer 5 does not match Long 5. A null
            // expectation passes only when the key is absent, because an explicit JSON null is
            // read as JSONObject.NULL.
            Object real = src.opt(leafKey());
            if (real instanceof String) {
                return real.equals(String.valueOf(expected));
            } else {
                return (expected == null && real == null)
                        || (expected != null && expected.equals(real));
            }
        }
    }

    private static class NonEmptyRule extends Rule {
        NonEmptyRule(String[] path) {
            super(path);
        }

        @Override
        public boolean check(JSONObject src) {
            // A missing key, an empty string or an empty array fails. Numbers, booleans, objects
            // (even empty ones) and JSON null pass.
            Object o = src.opt(leafKey());
            if (o == null) {
                return false;
            }
            if (o instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(o));
            }
            if (o instanceof JSONArray) {
                return ((JSONArray) o).length() > 0;
            }
            return true;
        }
    }

    private static class TypeRule extends Rule {
        private final Class<?> type;

        TypeRule(Class<?> type, String[] path) {
            super(path);
            this.type = type;
        }

        @Override
        public boolean check(JSONObject src) {
            Object node = src.opt(leafKey());
            // A missing key yields null, which no type accepts.
            return type.isInstance(node);
        }
    }

    private static class ExistsRule extends Rule {
        ExistsRule(String[] path) {
            super(path);
        }

        @Override
        public boolean check(JSONObject src) {
            // An explicit JSON null is stored as JSONObject.NULL, so it counts as present.
            Object o = src.opt(leafKey());
            return o != null;
        }
    }

    private static abstract class Rule {
        final String[] path;

        Rule(String[] path) {
            this.path = path;
        }

        /**
         * Needs a non-empty path; validate never reaches this with an empty path, since
         * resolvePath returns null for it.
         */
        String leafKey() {
            return path[path.length - 1];
        }

        abstract boolean check(JSONObject src);
    }
}
