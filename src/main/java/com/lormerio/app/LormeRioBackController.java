/*
 * Turns a back press into GO_BACK, PROMPT_EXIT or EXIT for a two-press exit. Long.MIN_VALUE in
 * lastPromptMillis means no prompt is pending.
 */
package com.lormerio.app;

/** 返回键决策控制器。 */
public final class LormeRioBackController {

    /** 返回键动作枚举。 */
    public enum Action {
        GO_BACK,
        PROMPT_EXIT,
        EXIT
    }

    private final long exitWindowMillis;
    private long lastPromptMillis = Long.MIN_VALUE;

    /** 创建实例。 */
    public LormeRioBackController(long exitWindowMillis) {
        if (exitWindowMillis <= 0L) {
            throw new IllegalArgumentException("退出时间窗口必须大于零");
        }
        this.exitWindowMillis = exitWindowMillis;
    }

    /** 决策返回键动作。 */
    public Action decide(boolean hasMeaningfulBack, long nowMillis) {
        if (hasMeaningfulBack) {
            // Going back clears any pending prompt.
            lastPromptMillis = Long.MIN_VALUE;
            return Action.GO_BACK;
        }

        // With a window of 2000 and a prompt at 10000, a press at 11500 exits, while one at 12001
        // prompts again and restarts the window. A time earlier than the prompt also prompts
        // again.
        if (lastPromptMillis != Long.MIN_VALUE
            && nowMillis >= lastPromptMillis
            && nowMillis - lastPromptMillis <= exitWindowMillis) {
            lastPromptMillis = Long.MIN_VALUE;
            return Action.EXIT;
        }

        lastPromptMillis = nowMillis;
        return Action.PROMPT_EXIT;
    }
}
