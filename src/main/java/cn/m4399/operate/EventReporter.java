package cn.m4399.operate;

/** Sends a built {@link EventRecord}. */
public class EventReporter {

    public static void report(ErrorReporter record) {
        // Posts at once; the answer is only logged.
        record.report();
    }
}
