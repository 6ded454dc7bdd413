/*
 * Runs the control policies every ten seconds on the main thread: each run walks the policy types
 * in declaration order, lets every policy that matches a type process it, then schedules itself
 * again.
 */
package com.jalnedex.edgehvac.hvac.computation;

import android.os.Handler;
import android.os.Looper;

import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirCoPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.FreshAirHePolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.HMIPolicy;
import com.jalnedex.edgehvac.hvac.computation.policy.action.Policy;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyMode;
import com.jalnedex.edgehvac.hvac.computation.policy.model.PolicyType;

import java.util.Arrays;
import java.util.List;

/**
 * 控制周期：每个周期按策略类型执行所有匹配的策略，在主线程上运行
 */
public class ControlCycle implements Runnable {

    public static final long PERIOD_MS = 10_000;

    /**
     * Main-looper Handler, so a run never overlaps other main-thread work such as page updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 策略只创建一次，HMIPolicy 的防凝露锁因此跨周期保留
     */
    private final List<Policy> policies = Arrays.asList(new HMIPolicy(), new FreshAirCoPolicy(), new FreshAirHePolicy());

    public void start() {
        // The first run comes one full period after start, not immediately.
        handler.postDelayed(this, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        for (PolicyType type : PolicyType.values()) {
            PolicyMode policyMode = new PolicyMode(type);
            for (Policy policy : policies) {
                if (policy.matches(policyMode)) {
                    policy.process(policyMode);
                }
            }
        }
        // Rescheduled only after all policies return, so periods count from the end of a run, and
        // an exception thrown by a policy stops the cycle.
        handler.postDelayed(this, PERIOD_MS);
    }
}
