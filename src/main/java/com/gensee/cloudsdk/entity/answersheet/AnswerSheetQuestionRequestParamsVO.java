/*
 * Declares a class with no fields or methods, so it holds nothing.
 */
package com.gensee.cloudsdk.entity.answersheet;

public class AnswerSheetQuestionRequestParamsVO {
}
