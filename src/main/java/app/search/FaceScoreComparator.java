package app.search;

import com.ai.face.faceSearch.utils.FaceSearchResult;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * 相似度比较器，用于按分数从高到低排序 FaceSearchResult 列表。
 */
public final class FaceScoreComparator implements Comparator {
    /**
     * 比较两个搜索结果对象的相似度分数。
     *
     * @param first 第一个比较对象
     * @param second 第二个比较对象
     * @return 第二个对象分数与第一个对象分数的比较结果，使分数高者排在前面
     */
    @Override
    public final int compare(Object first, Object second) {
        // Arguments are swapped so higher scores sort first; anything but FaceSearchResult throws
        // ClassCastException.
        return ComparisonsKt.compareValues(((FaceSearchResult) second).getFaceScore(), ((FaceSearchResult) first).getFaceScore());
    }
}
