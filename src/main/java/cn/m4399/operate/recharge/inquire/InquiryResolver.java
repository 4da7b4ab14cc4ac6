/*
 * Chooses, by pay channel id, how an order-inquiry JSON reply is read. parserFor creates a new
 * parser of the mapped class. Each parser returns PAID, PROCESSING, or a code 3 failure carrying
 * errorMessage, and its timeoutResult gives the outcome to report once InquiryTask has used all
 * its tries. The parsers differ only in which of "stat", "upstat" and "order_stat" they require
 * and in how they treat a non-success stat.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.ClassFactory;
import cn.m4399.operate.support.ResUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Matches the rule to resolve the inquired payment status by its channel.
 */
public class InquiryResolver {
    /**
     * Channel ids that are not listed here get no parser, so no inquiry is started for them.
     */
    private static final Map<String, Class<? extends InquiryParser>>
            parsersByCode = new ChainedMap<String, Class<? extends InquiryParser>>()
            .chain("0", ErrorStatParser.class)
            .chain("39", TimeoutParser.class)
            .chain("54", TimeoutParser.class)
            .chain("55", PendingUpstatParser.class)
            .chain("77", UpstatOrderParser.class)
            .chain("126", UpstatOrderParser.class)
            .chain("136", UpstatOrderParser.class)
            .chain("222", OrderStatParser.class)
            .chain("160", OrderStatParser.class)
            .chain("161", UpstatParser.class)
            .chain("162", UpstatParser.class)
            .chain("163", UpstatParser.class)
    ;

    private static String errorMessage(JSONObject json) {
        // Joins msg and error_msg. For example, msg "bad" with no error_msg gives "bad".
        String message = json.optString("msg", "") +
                json.optString("error_msg", "");

        // If both fields are absent, or the joined text is the literal "null", this falls back to
        // the generic unknown-failure text.
        if (TextUtils.isEmpty(message) || message.equals("null")) {
            message = ResUtil.getString(ResUtil.string("m4399_pay_status_failed_details_unknown"));
        }

        return message;
    }

    /**
     * Returns null for an unmapped id, otherwise a new instance per call.
     */
    public static InquiryParser parserFor(String channelId) {
        Class<? extends InquiryParser> rule = parsersByCode.get(channelId);
        if (rule != null) {
            return ClassFactory.newInstance(rule);
        }
        return null;
    }

    /**
     * Same parse logic as UpstatOrderParser; only its timeout outcome differs.
     */
    static class TimeoutParser implements InquiryParser {
        @Override
        public AlResult<Void> parse(JSONObject reply) {
            // Both stat "success" and upstat 1 are needed to decide. Then order_stat "1" means
            // paid and any other value means failure. A missing stat defaults to "error" and keeps
            // the order processing.
            if ("success".equals(reply.optString("stat", "error"))
                    && 1 == reply.optInt("upstat", 0)) {
                if ("1".equals(reply.optString("order_stat", "0"))) {
                    return PAID;
                } else {
                    return new AlResult<>(3,
                            false, errorMessage(reply));
                }
            }

            return PROCESSING;
        }

        @Override
        public AlResult<Void> timeoutResult() {
            // Code 1 with the timeout text, unlike the other parsers, which report PROCESSING on
            // timeout.
            return new AlResult<>(1, false,
                    ResUtil.string("m4399_pay_status_timeout_details"));
        }
    }

    static class UpstatOrderParser implements InquiryParser {
        @Override
        public AlResult<Void> parse(JSONObject reply) {
            if ("success".equals(reply.optString("stat", "error"))
                    && 1 == reply.optInt("upstat", 0)) {
                if ("1".equals(reply.optString("order_stat", "0"))) {
                    return PAID;
                } else {
                    return new AlResult<>(3,
                            false, errorMessage(reply));
                }
            }

            return PROCESSING;
        }

        @Override
        public AlResult<Void> timeoutResult() {
            return PROCESSING;
        }
    }

    static class PendingUpstatParser implements InquiryParser {
        @Override
        public AlResult<Void> parse(JSONObject reply) {
            if ("success".equals(reply.optString("stat", "error"))
                    && 1 == reply.optInt("upstat", 0)) {
                if ("1".equals(reply.optString("order_stat", "0"))) {
                    return PAID;
                } else {
                    return new AlResult<>(3,
                            false, errorMessage(reply));
                }
            }
            return PROCESSING;
        }

        @Override
        public AlResult<Void> timeoutResult() {
            return PROCESSING;
        }
    }

    /**
     * Ignores upstat, so a reply with stat "success" always settles the order, as paid or failed.
     */
    static class OrderStatParser implements InquiryParser {
        @Override
        public AlResult<Void> parse(JSONObject reply) {
            if ("success".equals(reply.optString("stat", "error"))) {
                if ("1".equals(reply.optString("order_stat", "0"))) {
                    return PAID;
                } else {
                    return new AlResult<>(3,
                            false, errorMessage(reply));
                }
            }

            return PROCESSING;
        }

        @Override
        public AlResult<Void> timeoutResult() {
            return PROCESSING;
        }
    }

    /**
     * A stat of "error", or a missing stat because of the default, fails the order at once; any
     * other non-success stat keeps it processing.
     */
    static class ErrorStatParser implements InquiryParser {
        @Override
        public AlResult<Void> parse(JSONObject reply) {
            if ("success".equals(reply.optString("stat", "error"))) {
                if ("1".equals(reply.optString("order_stat", "0"))) {
                    return PAID;
                } else {
                    return new AlResult<>(3,
                            false, errorMessage(reply));
                }
            } else if ("error".equals(reply.optString("stat", "error"))) {
                return new AlResult<>(3,
                        false, errorMessage(reply));
            }

            return PROCESSING;
        }

        @Override
        public AlResult<Void> timeoutResult() {
            return PROCESSING;
        }
    }

    /**
     * Any stat other than "success", including a missing one, fails the order. A success stays
     * processing until upstat is 1 and order_stat is "1".
     */
    static class UpstatParser implements InquiryParser {
        @Override
        public AlResult<Void> parse(JSONObject reply) {
            if ("success".equals(reply.optString("stat", "error"))) {
                // 如果返回成功，则验证订单状态upstat和order_stat
                if (1 == reply.optInt("upstat", 0)
                        && "1".equals(reply.optString("order_stat", "0"))) {
                    return PAID;
                } else {
                    return PROCESSING;
                }
            } else {
                return new AlResult<>(3,
                        false, errorMessage(reply));
            }
        }

        @Override
        public AlResult<Void> timeoutResult() {
            return PROCESSING;
        }
    }
}
