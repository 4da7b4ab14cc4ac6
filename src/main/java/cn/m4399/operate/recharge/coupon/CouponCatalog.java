/*
 * Builds coupon lists from fixed threshold/discount rules or generated sample pairs, and marks
 * each coupon usable or not for the current pay channel. It then sorts them with a comparator
 * keyed on the recharge amount and logs one line per coupon. The static rules list is filled once
 * when the class loads and is only read after that, by fillCouponList. Availability must be set on
 * every coupon before sorting, because the comparator splits the list on that flag first.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CouponCatalog {
    /**
     * Holds 18 entries: the 13 pairs added one by one (with (6, 10) added twice) and the five
     * flagged (10, 10) rules from the loop.
     */
    private static final ArrayList<CouponRule> rules = new ArrayList<>();

    static {
        rules.add(CouponRule.create(30, 10));
        rules.add(CouponRule.create(30, 20));
        rules.add(CouponRule.create(50, 10));
        rules.add(CouponRule.create(50, 20));
        rules.add(CouponRule.create(10, 1));
        rules.add(CouponRule.create(10, 20));
        rules.add(CouponRule.create(6, 10));
        rules.add(CouponRule.create(50, 1));
        rules.add(CouponRule.create(6, 1));
        rules.add(CouponRule.create(6, 2));
        rules.add(CouponRule.create(4, 1));
        rules.add(CouponRule.create(6, 20));
        rules.add(CouponRule.create(6, 10));
        // Appends five identical flagged rules, so duplicates are expected in this list.
        for (int i = 0; i < 5; i++) {
            rules.add(CouponRule.createFlagged(10, 10, true));
        }
    }

    // Builds sample coupons and logs them in sorted order.
    public static void prepareCoupons() {
        ArrayList<CouponSelector.Coupon> tempCoupons = new ArrayList<>();
        // For each i from 3 to 12 this adds the four pairs (i, i-2) to (i, i+1) plus (50, i). For
        // example, i = 3 gives (3,1), (3,2), (3,3), (3,4) and (50,3). That is 50 coupons from the
        // loop and 53 after the three added below.
        for (int i = 3; i < 13; ++i) {
            for (int j = i - 2; j < i + 2; ++j) {
                addCoupon(tempCoupons, i, j);
            }

            addCoupon(tempCoupons, 50, i);
        }
        addCoupon(tempCoupons, 50, 1);

        addCoupon(tempCoupons, 6, 10);
        addCoupon(tempCoupons, 6, 6);

        sortCoupons(tempCoupons);
    }

    private static void addCoupon(ArrayList<CouponSelector.Coupon> coupons, int threshold, int discount) {
        PayChannel channel = RechargeManager.instance().payChannel();
        CouponSelector.Coupon coupon = CouponRule.create(threshold, discount);
        // The flag is computed against the channel's own id, and the comparator and the log read
        // it later.
        coupon.available = channel.isCouponUsableFor(channel.getChannelId(), coupon);
        coupons.add(coupon);
    }

    static void fillCouponList(CouponProvider.CouponList list) {
        // Adds every static rule to the caller's list.
        list.addAll(rules);
    }

    public static void sortCoupons(List<CouponSelector.Coupon> couponList) {
        // The sort target is the channel origin's money, so changing that amount changes the whole
        // order.
        sortAndLogCoupons(couponList, RechargeManager.instance().payChannel().origin.money());
    }

    // Sorts the coupons and logs each one.
    public static void sortAndLogCoupons(List<CouponSelector.Coupon> couponList,
                                         int targetPrice) {
        PayChannel channel = RechargeManager.instance().payChannel();
        Logger.debug("充值金额: %2d元, 渠道：%s, 支持超出金额: %b",
                targetPrice,
                channel.getPayOrder().name,
                channel.origin.supportExcess());

        // The same comparator instance is kept so that its deviation can also be printed in the
        // log.
        CouponComparator order = new CouponComparator(targetPrice);
        Collections.sort(couponList, order);

        for (int i = 0; i < couponList.size(); i++) {
            CouponSelector.Coupon coupon = couponList.get(i);
            // The seventh column shows "0元" when the coupon is free for the target price, "可0元"
            // when its discount equals its threshold but it is not free, and "非0元" otherwise.
            Logger.debug("%8s %d %s %s %2.2f %4s %3s %s\n",
                    coupon.name,
                    coupon.threshold,
                    coupon.noThreshold() ? "无门槛" : "有门槛",
                    coupon.available ? "　可用" : "不可用",
                    order.deviation(coupon),
                    coupon.scope == 4 ? "其他游戏" : "本游戏",
                    coupon.isFreeFor(targetPrice) ? "0元" : coupon.discount == coupon.threshold ? "可0元" : "非0元",
                    "类型" + coupon.type);
        }
    }

    /**
     * Wraps each rule in a selector coupon with availability set, then sorts and logs them like
     * prepareCoupons.
     */
    public static void loadCoupons(ArrayList<CouponRule> coupons) {
        ArrayList<CouponSelector.Coupon> tempCoupons = new ArrayList<>();
        for (CouponRule rule : coupons) {
            tempCoupons.add(toSelector(rule));
        }
        sortCoupons(tempCoupons);
    }

    private static CouponSelector.Coupon toSelector(CouponRule rule) {
        PayChannel channel = RechargeManager.instance().payChannel();
        CouponSelector.Coupon coupon = new CouponSelector.Coupon(rule);
        coupon.available = channel.isCouponUsableFor(channel.getChannelId(), coupon);
        return coupon;
    }

    /**
     * Available coupons come before unavailable ones, and each group uses its own chain of
     * tie-breakers. A pair is compared further only when both share the same availability.
     */
    static class CouponComparator implements Comparator<CouponSelector.Coupon> {
        private final int targetMoney;

        public CouponComparator(int targetMoney) {
            this.targetMoney = targetMoney;
        }

        double deviation(CouponSelector.Coupon one) {
            // Gives the relative distance of the threshold from the target. With target 10,
            // threshold 6 gives 0.4 and threshold 12 gives 0.2, so among available coupons 12
            // sorts before 6.
            return Math.abs(1 - (one.threshold / (double) targetMoney));
        }

        @Override
        public int compare(CouponSelector.Coupon one, CouponSelector.Coupon other) {
            // Available coupons come first.
            int ordered = -Boolean.compare(one.available, other.available);
            if (ordered != 0) {
                return ordered;
            }

            // Both one and other be enable.
            if (one.available) {
                // The coupon that equals to targetMoney will be first displayed.
                ordered = -Boolean.compare(targetMoney == one.threshold, targetMoney == other.threshold);
                if (ordered != 0) {
                    return ordered;
                }

                // The coupon has bigger deviation will be last displayed.
                double diff = deviation(one) - deviation(other);
                // A positive diff means one is farther from the target, so it goes after other.
                if (diff != 0.0) {
                    return diff > .0 ? 1 : -1;
                }

                // Bigger discount first.
                ordered = -Integer.compare(one.discount, other.discount);
                if (ordered != 0) {
                    return ordered;
                }

                // Then by type ascending.
                ordered = Integer.compare(one.type, other.type);
                if (ordered != 0) {
                    return ordered;
                }

                // Bigger threshold first.
                ordered = -Integer.compare(one.threshold, other.threshold);
                if (ordered != 0) {
                    return ordered;
                }

                // Sort by expired time in range.
                ordered = Long.compare(one.expireTime, other.expireTime);
                if (ordered != 0) {
                    return ordered;
                }
            }

            // Both one and other be disable
            if (!one.available) {
                // Other games are always in last
                if (one.scope == 4 ^ other.scope == 4) {
                    // Exactly one of the two is scope 4 here, and that one sorts last.
                    return one.scope == 4 ? 1 : -1;
                }

                // No-threshold coupons first.
                ordered = -Boolean.compare(one.noThreshold(), other.noThreshold());
                if (ordered != 0) {
                    return ordered;
                }

                // Coupons whose discount equals their threshold first.
                ordered = -Boolean.compare(one.discount == one.threshold, other.discount == other.threshold);
                if (ordered != 0) {
                    return ordered;
                }

                // Bigger threshold first.
                if (one.threshold != other.threshold) {
                    // Returns a positive number when other has the larger threshold, which puts
                    // the larger threshold first.
                    return other.threshold - one.threshold;
                }

                // Same status coupons displayed by expired time asc order
                long time = one.expireTime - other.expireTime;
                if (time != 0) {
                    // Earlier expiry comes first.
                    return time >= 0 ? 1 : -1;
                }

                // Smaller discount first.
                if (one.discount != other.discount) {
                    // Among otherwise equal unavailable coupons, the smaller discount comes first.
                    return one.discount - other.discount;
                }
            }

            // Reached when every key for the group ties, so Collections.sort, which is stable,
            // keeps their input order.
            return 0;
        }

    }
}
