package app.db;

import app.table.RunTimeTable;

import java.util.List;

/**
 * 人脸库（match_many_log）与运行记录（analysis_android）的数据访问接口，由 AnalysisDaoImpl 实现
 */
public interface AnalysisDao {
    void insertAnalysis(RunTimeTable analysis);

    RunTimeTable findAnalysisByName(String name);

    void insertOrUpdateFeatures(List<MatchManyLog> features);

    void deleteByFaceId(String faceId);

    void deleteAll();
}
