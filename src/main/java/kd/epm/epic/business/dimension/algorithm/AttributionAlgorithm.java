/*
 * Scores how much each component of a total explains the total's change between two periods.
 * preProcessData widens each [base, current] row into an eight-column work row holding the diff,
 * the share of the total change, the base and current shares, a Jensen–Shannon surprise and the
 * original row number. analysisRootCause sorts those rows by surprise, keeps the ones whose share
 * passes teep, and stamps every kept row with the sum of the kept diffs. calculateDetailInfluence
 * is a separate later step that needs totalDiff already set, and it may run over results combined
 * from several calls.
 */
package kd.epm.epic.business.dimension.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;

public class AttributionAlgorithm {

    // 最小差异率阈值，过滤非主导项目
    private final Float teep;
    // 目标累计贡献度
    private Float tep;

    /**
     * With only teep given, tep stays null. analysisRootCause then neither stops early nor returns
     * an empty list for a low cumulative share.
     */
    public AttributionAlgorithm(Float teep) {
        this.teep = teep;
    }

    public AttributionAlgorithm(Float teep, Float tep) {
        this.teep = teep;
        this.tep = tep;
    }


    /**
     * 根因分析：从几个组成项的细节去解得，他们对整体（变化）的 贡献（度）具体是多少
     */
    public List<DetailResult> analysisRootCause(float[][] sourceData) {
        float[][] middleData = preProcessData(sourceData);
        List<DetailResult> result = new ArrayList<DetailResult>(middleData.length);
        // These column numbers must match the row layout built in preProcessData.
        int checkDiff = 2;
        int diffRate = 3;

        int surpriseIndex = 6;
        int position = 7;
        float explains = 0;
        // Rows are sorted by surprise, highest first, on the working copy. Column 7 keeps each
        // row's original number, so the index still maps back to the input.
        Arrays.sort(middleData, (a, b) -> Float.compare(b[surpriseIndex], a[surpriseIndex]));
        try {

            //数据(中间版)排序后循环，分析每个子数据项的数值
            for (float[] data : middleData) {
                // The absolute value keeps members that move against the total. For example, rates
                // 0.7, 0.35 and -0.05 all pass a teep of 0.01. If teep is null, no row is kept.
                if (teep != null && Math.abs(data[diffRate]) >= teep) {
                    // The signed rates are accumulated, so a row that moves against the total
                    // pulls the running sum away from tep.
                    explains += data[diffRate];
                    DetailResult item = new DetailResult();
                    item.setIndex((int) data[position]);
                    item.setSurprise(data[surpriseIndex]);
                    item.setDiff(data[checkDiff]);
                    item.setDiffRate(data[diffRate]);
                    result.add(item);

                    // Once the running share reaches tep, the loop stops. Only the most surprising
                    // rows needed to reach the target are kept.
                    if (tep != null && explains >= tep) {
                        break;
                    }
                }
            }
            // 如果所有的维度和 < 目标维度贡献度，无解
            if (tep != null && explains < tep) {
                return new ArrayList<>(0);
            }
        } catch (Exception e) {
            throw new KDBizException(new ErrorCode("", "attribution analysisRootCause error"), new Object[]{e});
        }
        // totalDiff is the sum over the kept rows only, not over all input rows. For example, kept
        // diffs 70 and 35 give every kept item a totalDiff of 105.
        float totalDiff = 0;
        for (DetailResult detail : result) {
            totalDiff += detail.getDiff();
        }
        for (DetailResult detail : result) {
            detail.setTotalDiff(totalDiff);
        }
        return result;
    }

    /**
     * 计算结果数据影响
     */
    public void calculateDetailInfluence(List<? extends DetailResult> resultList) {
        // A null or empty list is left untouched.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        // 分别统计正数diff与负数diff的总和
        float positiveDiffSum = 0; // 正数diff总和
        float negativeDiffSum = 0; // 负数diff总和
        for (DetailResult result : resultList) {
            float diff = result.getDiff();
            if (diff > 0) {
                positiveDiffSum += diff;
            } else {
                negativeDiffSum += diff;
            }
        }
        for (int i = 0; i < resultList.size(); i++) {
            DetailResult result = resultList.get(i);
            float totalDiff = result.getTotalDiff();
            float diff = result.getDiff();
            // 当整体指标上升，分别计算正数diff贡献度与负数diff贡献度
            if (totalDiff > 0) {
                if (diff > 0) {
                    result.setInfluence(diff / positiveDiffSum);
                } else {
                    // 负数diff属于反向贡献，若负数diff总和为0，则影响度为0
                    if (negativeDiffSum == 0) {
                        // This branch is reached only when every non-positive diff in the list is
                        // zero.
                        result.setInfluence(0);
                    } else {
                        result.setInfluence(-diff / negativeDiffSum);
                    }
                }
            } else {
                // 整体指标diff为负数/0
                if (diff > 0) {
                    // 正数diff属于反向贡献
                    if (positiveDiffSum == 0) {
                        result.setInfluence(0);
                    } else {
                        result.setInfluence(-diff / positiveDiffSum);
                    }
                } else {
                    // 负数diff总和为0，则影响度为0
                    if (negativeDiffSum == 0) {
                        result.setInfluence(0);
                    } else {
                        // Both values are negative here, so the quotient is a positive share. For
                        // example, diffs -30 and -10 give 0.75 and 0.25. A diff of 0 lands here as
                        // well and gets 0 whenever the negative sum is non-zero.
                        result.setInfluence(diff / negativeDiffSum);
                    }
                }
            }
        }
    }

    private float[][] preProcessData(float[][] sourceData) {
        // An input with no rows cannot be scored, so it is rejected.
        if (sourceData == null || sourceData.length == 0) {
            throw new KDBizException("attribution sourceData is null or empty");
        }

        // Only the width of the first row is checked. Each row is read at columns 0 and 1 only.
        if (sourceData[0].length != 2) {
            throw new KDBizException("attribution sourceData must have two columns");
        }
        int index0 = 0;
        int index1 = 1;
        int checkDiff = 2;
        int diffRate = 3;
        int p0rate = 4;
        int p1rate = 5;
        int surpriseIndex = 6;
        // 保存用于排序后，维持相互关联的数据，等同于索引
        int position = 7;
        // The 2 input columns plus 6 derived ones give 8 columns, numbered 0 to 7 as named above.
        float[][] sourceDataCopy = new float[sourceData.length][sourceData[0].length + 6];
        // 计算差值
        float sum0 = 0;
        float sum1 = 0;
        for (int i = 0; i < sourceData.length; i++) {
            sum0 += sourceData[i][index0];
            sum1 += sourceData[i][index1];
            sourceDataCopy[i][index0] = sourceData[i][index0];
            sourceDataCopy[i][index1] = sourceData[i][index1];
            // The diff is current minus base, so a rise is positive.
            sourceDataCopy[i][checkDiff] = sourceData[i][index1] - sourceData[i][index0];

            // 维持相互关联的数据，等同于索引
            sourceDataCopy[i][position] = i;
        }

        // checkSum is the total change of all rows: the sum of current values minus the sum of
        // base values.
        float checkSum = sum1 - sum0; // 差值
        for (int i = 0; i < sourceData.length; i++) {
            // 每个指标差值占总差值的比例
            if (checkSum == 0) {
                sourceDataCopy[i][diffRate] = 0;
            } else {
                sourceDataCopy[i][diffRate] = sourceDataCopy[i][checkDiff] / checkSum;
            }
            // 基期指标值占比
            if (sum0 == 0) {
                sourceDataCopy[i][p0rate] = 0;
            } else {
                sourceDataCopy[i][p0rate] = sourceDataCopy[i][index0] / sum0;
            }
            // 对比期指标值占比
            if (sum1 == 0) {
                sourceDataCopy[i][p1rate] = 0;
            } else {
                sourceDataCopy[i][p1rate] = sourceDataCopy[i][index1] / sum1;
            }
            // Surprise measures how far this row's share of the total moved between the two
            // periods.
            sourceDataCopy[i][surpriseIndex] = jSDivergence(sourceDataCopy[i][p0rate], sourceDataCopy[i][p1rate]);
        }
        return sourceDataCopy;
    }

    /**
     * Computes half of p*log2(2p/(p+q)) plus q*log2(2q/(p+q)). For p=0.5 and q=0.25 this gives
     * (0.2075 - 0.146)/2, about 0.031. When p equals q the result is 0.
     */
    private float jSDivergence(float p, float q) {
        // 处理 p 和 q 都为零的情况
        if (p == 0 && q == 0) {
            return 0f;
        }
        float doublePDivP_Q = 2 * p / (p + q);
        float doubleQDivP_Q = 2 * q / (p + q);
        float sum = p + q;

        if (sum == 0) {
            return 0f;
        }
        return (p * log2(doublePDivP_Q) + q * log2(doubleQDivP_Q)) / 2;
    }

    private float log2(float x) {
        // A non-positive argument returns 0, so a share that is zero in one period contributes
        // nothing instead of negative infinity. For p=0 and q=0.2, only the q term remains:
        // 0.2*log2(2)/2 = 0.1.
        if (x <= 0) {
            return 0f;
        }
        return (float) (Math.log(x) / Math.log(2));
    }
}
