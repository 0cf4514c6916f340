/*
 * Holds the progress of one task for display as public fields that callers set directly: done,
 * success, background and cancelled flags, file counts, a percentage, messages and timestamps.
 * refreshPercent derives percent from the flags and counts, so it has to be called again after
 * they change.
 */
package com.welnemex.crm.task;

import java.util.Date;
import java.util.Objects;

/**
 * 保存任务的基本信息，用于在UI上显示进度
 */
public class UITask {

    // 是否已完成
    public boolean done;

    // 是否已成功
    public boolean success;

    // 是对于后台任务
    public boolean background;

    // 百分比
    public int percent = -1;

    // 总文件数
    public int totalCount = -1;

    // 进度文件数
    public int finishedCount = 0;

    // 当前消息
    public String message;

    public String lastError;

    public int errors; // 出错次数

    public boolean cancelled;

    /**
     * The three dates are left out of equals, hashCode and toString, so two tasks that differ only
     * in timestamps compare equal.
     */
    public Date dateCreated;

    public Date dateModified;

    public Date dateFinished;

    /**
     * A finished, successful task always shows 100. A finished, failed task shows its share of
     * totalCount, or keeps its old percent when totalCount is not positive. An unfinished task
     * with no positive total keeps a non-negative percent set by the caller and has any negative
     * one reset to -1.
     */
    public void refreshPercent() {
        if (done) {
            if (success) {
                percent = 100;
            } else {
                if (totalCount > 0) {
                    // Example: finishedCount 3 of totalCount 8 gives 3.0 * 100 / 8 = 37.5,
                    // truncated to 37. A negative finishedCount counts as 0, and a count above the
                    // total is capped at 100.
                    percent = Math.min(100, (int) (Double.valueOf(Math.max(finishedCount, 0)) * 100 / totalCount));
                }
            }
        } else {
            if (totalCount > 0) {
                percent = Math.min(100, (int) (Double.valueOf(Math.max(finishedCount, 0)) * 100 / totalCount));
            } else if (percent < 0) {
                percent = -1;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UITask uiTask = (UITask) o;
        return done == uiTask.done &&
                success == uiTask.success &&
                background == uiTask.background &&
                percent == uiTask.percent &&
                totalCount == uiTask.totalCount &&
                finishedCount == uiTask.finishedCount &&
                errors == uiTask.errors &&
                cancelled == uiTask.cancelled &&
                Objects.equals(message, uiTask.message) &&
                Objects.equals(lastError, uiTask.lastError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(done, success, background, percent, totalCount, finishedCount, message, lastError, errors, cancelled);
    }

    @Override
    public String toString() {
        return "UITask{" +
                "done=" + done +
                ", success=" + success +
                ", background=" + background +
                ", percent=" + percent +
                ", totalCount=" + totalCount +
                ", finishedCount=" + finishedCount +
                ", message='" + message + '\'' +
                ", lastError='" + lastError + '\'' +
                ", errors=" + errors +
                ", cancelled=" + cancelled +
                '}';
    }

}
