package cn.m4399.operate;

/**
 * The exclusive-distribution ("dujia") operator activities, handled as
 * {@link ProviderActivityManager} handles the provider's.
 */
public class DujiaActivityManager extends ProviderActivityManager {
    /**
     * Created when the class loads, so getInstance() never returns null.
     */
    private static final DujiaActivityManager instance = new DujiaActivityManager();

    private DujiaActivityManager() {
        super("dujia");
    }

    public static DujiaActivityManager getInstance() {
        return instance;
    }
}
