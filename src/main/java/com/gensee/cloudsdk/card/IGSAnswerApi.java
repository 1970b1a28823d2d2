package com.gensee.cloudsdk.card;

import com.gensee.cloudsdk.entity.answersheet.AnswerSheetQuestionRequestParamsVO;
import com.gensee.cloudsdk.http.bean.answersheet.AnswerSheetData;
import com.gensee.cloudsdk.http.bean.answersheet.AnswerSheetQuestionResult;
import com.gensee.cloudsdk.http.callback.BasicCallback;
import com.gensee.cloudsdk.http.param.AnswerSheetParam;

import java.io.File;
import java.util.List;

/**
 * Every method returns void, and results arrive only through the callback passed in. In
 * GSAnswerImpl, getAnswerSheetList reaches its callback only for anchors and assistants. The
 * overload of getAnswerSheetQuestionResult without paging sends -1 for pageNum and pageSize.
 */
public interface IGSAnswerApi {
    /**
     * 获取答卷列表
     *
     * @param callback
     */
    void getAnswerSheetList(BasicCallback<List<AnswerSheetData>> callback);

    /**
     * 根据答卷ID获取答卷详情
     *
     * @param id
     * @param callback
     */
    void getAnswerSheetData(String id, BasicCallback<AnswerSheetData> callback);

    /**
     * 获取未发布的答卷详情
     *
     * @param id
     * @param callback
     */
    void getUnpublishedAnswerSheet(String id,BasicCallback<AnswerSheetData> callback);

    /**
     * 获取答卷统计结果，包含题目详情
     *
     * @param webcastId    答卷ID
     * @param pageNum      分页参数，页数
     * @param pageSize     分页参数，每页条数
     * @param basicCallback
     */
    void getAnswerSheetQuestionResult(String webcastId,int pageNum,int pageSize,BasicCallback<AnswerSheetQuestionResult> basicCallback);

    /**
     * 获取答卷统计结果，包含题目详情
     *
     * @param webcastId    答卷ID
     * @param basicCallback
     */
    void getAnswerSheetQuestionResult(String webcastId,BasicCallback<AnswerSheetQuestionResult> basicCallback);
    /**
     * 发布一套答卷
     *
     * @param countdown 倒计时
     * @param webcastAnswerSheetId   答卷ID
     * @param callback
     */
    void publishAnswerSheet(int countdown, String webcastAnswerSheetId, BasicCallback<Boolean> callback);


    /**
     * 添加答卷题目
     *
     * @param questionRequestParamsVO
     * @param basicCallback
     */
    void addAnswerSheet(AnswerSheetQuestionRequestParamsVO questionRequestParamsVO, BasicCallback<Boolean> basicCallback);

    /**
     * 编辑保存答题
     *
     * @param questionRequestParamsVO
     * @param basicCallback
     */
    void updateAnswerSheet(AnswerSheetQuestionRequestParamsVO questionRequestParamsVO, BasicCallback<Boolean> basicCallback);

    /**
     * 推送摘要
     *
     * @param confAnswerSheetId 答卷ID
     * @param callback
     */
    void pushAnswerSheetResult(String confAnswerSheetId, BasicCallback<Boolean> callback);

    /**
     * 删除答卷
     *
     * @param confAnswerSheetId 答卷ID
     * @param callback
     */
    void deleteAnswerSheet(String confAnswerSheetId, BasicCallback<Boolean> callback);

    /**
     * 停止答卷
     *
     * @param confAnswerSheetId 答卷ID
     * @param callback
     */
    void stopAnswerSheet(String confAnswerSheetId, BasicCallback<Boolean> callback);


    /**
     * 下载指定答卷的所有答题结果
     *
     * @param answerSheetId      答卷ID
     * @param outputPath  输出文件路径
     * @param basicCallback
     */
    void downloadAnswerSheetResult(String answerSheetId, String outputPath, BasicCallback<File> basicCallback);


    /**
     * 提交答题
     *
     * @param answerSheetParam
     * @param basicCallback
     */
    void submitAnswerSheet(AnswerSheetParam answerSheetParam, BasicCallback<Boolean> basicCallback);


}
