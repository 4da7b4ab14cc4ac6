package cn.m4399.operate.recharge.inquire;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;

import org.json.JSONObject;

/** Reads one channel's inquiry answer: paid (0), failed (3) or still processing (2). */
public interface InquiryParser {
    /**
     * Both results report success, so only the code tells paid (0) from still processing (2).
     */
    AlResult<Void> PAID = new AlResult<>(0, true, ResUtil.string("m4399_pay_status_success_details"));
    AlResult<Void> PROCESSING = new AlResult<>(2, true, ResUtil.string("m4399_pay_status_processing_details"));

    AlResult<Void> parse(JSONObject reply);

    /** The result when the tries ran out. */
    AlResult<Void> timeoutResult();
}
