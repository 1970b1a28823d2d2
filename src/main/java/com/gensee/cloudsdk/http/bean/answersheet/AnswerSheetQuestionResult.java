/*
 * Declares an empty class that has no members and no state.
 */
package com.gensee.cloudsdk.http.bean.answersheet;

public class AnswerSheetQuestionResult {
}
