/*
 * Listener for answer-sheet events: publish and end are reported by sheet id, a submitted answer's
 * result arrives as a full GSAnswerSheet, and a successful submit passes no data.
 */
package com.gensee.cloudsdk.callback;

import com.gensee.cloudsdk.entity.answersheet.GSAnswerSheet;

public interface GSAnswerSheetEvent {

    /**
     * 答卷发布事件
     * @param answerSheetId
     */
    void onAnswerSheetPublish(String answerSheetId);

    /**
     * 答题提交事件时，返回答题结果
     */

    void onAnswerSheetResult(GSAnswerSheet gsAnswerSheet);

    /**
     * 答题结束事件
     * @param answerSheetId
     */
    void onAnswerSheetEnd(String answerSheetId);

    /**
     * 答题提交成功
     */
    void onAnswerSheetSubmit();

}
