/*
 * Implements the answer-sheet API by forwarding each call to the HTTP API obtained from the
 * inherited delegate. The caller's BasicCallback is passed straight through, so results come back
 * through it and not through a return value. Only the list fetch checks the user's role and
 * supplies the webcast id itself. The other methods pass their arguments on as given, except the
 * unpaged result query, which puts -1 in place of both paging values.
 */
package com.gensee.cloudsdk.card;

import com.gensee.cloudsdk.core.BaseModule;
import com.gensee.cloudsdk.core.ILiveDelegate;
import com.gensee.cloudsdk.entity.answersheet.AnswerSheetQuestionRequestParamsVO;
import com.gensee.cloudsdk.http.bean.answersheet.AnswerSheetData;
import com.gensee.cloudsdk.http.bean.answersheet.AnswerSheetQuestionResult;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.param.AnswerSheetParam;

import java.io.File;
import java.util.List;

public class GSAnswerImpl extends BaseModule implements IGSAnswerApi {

    /**
     * The methods below reach the live session through the inherited delegate, which provides the
     * role checks, the webcast id and the HTTP API.
     */
    public GSAnswerImpl(ILiveDelegate liveModule) {
        super(liveModule);
    }

    @Override
    public void getAnswerSheetList(BasicCallback<List<AnswerSheetData>> basicCallback) {
        // Only an anchor or an assistant gets the list; for any other role no request is sent and
        // the callback is not invoked at all.
        if (delegate.isSelfAnchor() || delegate.isSelfAssistant()) {
            // The webcast id comes from the delegate, not from the caller.
            delegate.getHttpApi().getAnswerSheetList(delegate.getWebcastId(), basicCallback);
        }
    }

    @Override
    public void getAnswerSheetData(String id, BasicCallback<AnswerSheetData> basicCallback) {
        // Sheets are looked up here with getAnswerSheetById, while getUnpublishedAnswerSheet goes
        // through getAnswerSheetDetail instead.
        delegate.getHttpApi().getAnswerSheetById(id, basicCallback);
    }

    @Override
    public void getUnpublishedAnswerSheet(String id, BasicCallback<AnswerSheetData> basicCallback) {
        delegate.getHttpApi().getAnswerSheetDetail(id, basicCallback);
    }

    @Override
    public void getAnswerSheetQuestionResult(String id, int pageNum, int pageSize, BasicCallback<AnswerSheetQuestionResult> basicCallback) {
        delegate.getHttpApi().getAnswerSheetQuestionResult(id, pageNum, pageSize, basicCallback);
    }

    @Override
    public void getAnswerSheetQuestionResult(String id, BasicCallback<AnswerSheetQuestionResult> basicCallback) {
        // Delegates with -1 for both page number and page size, so
        // getAnswerSheetQuestionResult(id, cb) becomes getAnswerSheetQuestionResult(id, -1, -1,
        // cb); the HTTP layer decides how it reads -1.
        delegate.getHttpApi().getAnswerSheetQuestionResult(id, -1, -1, basicCallback);
    }

    @Override
    public void publishAnswerSheet(int countdown, String webcastAnswerSheetId, BasicCallback<Boolean> basicCallback) {
        // countdown is passed on without any check, so zero or negative values reach the HTTP
        // layer unchanged.
        delegate.getHttpApi().publishAnswerSheet(countdown, webcastAnswerSheetId, basicCallback);
    }

    @Override
    public void addAnswerSheet(AnswerSheetQuestionRequestParamsVO answerSheetQuestionRequestParamsVO, BasicCallback<Boolean> basicCallback) {
        delegate.getHttpApi().addAnswerSheet(answerSheetQuestionRequestParamsVO, basicCallback);
    }

    @Override
    public void updateAnswerSheet(AnswerSheetQuestionRequestParamsVO answerSheetQuestionRequestParamsVO, BasicCallback<Boolean> basicCallback) {
        delegate.getHttpApi().updateAnswerSheet(answerSheetQuestionRequestParamsVO, basicCallback);
    }

    @Override
    public void pushAnswerSheetResult(String confAnswerSheetId, BasicCallback<Boolean> basicCallback) {
        delegate.getHttpApi().pushAnswerSheetResult(confAnswerSheetId, basicCallback);
    }

    @Override
    public void deleteAnswerSheet(String confAnswerSheetId, BasicCallback<Boolean> basicCallback) {
        delegate.getHttpApi().deleteAnswerSheet(confAnswerSheetId, basicCallback);
    }

    @Override
    public void stopAnswerSheet(String confAnswerSheetId, BasicCallback<Boolean> basicCallback) {
        delegate.getHttpApi().stopAnswerSheet(confAnswerSheetId, basicCallback);
    }

    @Override
    public void downloadAnswerSheetResult(String answerSheetId, String outputPath, BasicCallback<File> basicCallback) {
        // outputPath is passed through as given; on success the callback receives a File.
        delegate.getHttpApi().downloadAnswerSheetResult(answerSheetId, outputPath, basicCallback);

    }

    @Override
    public void submitAnswerSheet(AnswerSheetParam answerSheetParam, BasicCallback<Boolean> basicCallback) {
        // As in every method except getAnswerSheetList, no role check is made before the call.
        delegate.getHttpApi().submitAnswerSheet(answerSheetParam, basicCallback);
    }

}
