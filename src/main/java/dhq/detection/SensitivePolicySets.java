/*
 * Turns a 0–100 motion level into the parameter set passed to the native OpenCV motion check.
 * getOpenCVSensitivePolicySet places the level in one of ten bands of ten levels, applies that
 * band's base values and subtracts offsets for levels above the band's start.
 * getOpenCVSensitivePolicySet2 instead keeps most parameters fixed and takes only SensitiveValue
 * from getNumberAtPosition, a piecewise-linear curve that falls as the level rises. Because
 * OpenCVMotionDetection reports motion when the score reaches SensitiveValue, a higher level needs
 * a lower score.
 */
package dhq.detection;

public class SensitivePolicySets {
    /**
     * Fields start at the defaults shown, and the factory methods overwrite some of them.
     * motionValueLevel records the level the set was built for, and OpenCVMotionDetection compares
     * it with the current level to decide whether to build a new set.
     */
    public static class OpenCVSensitivePolicySet {
        public int motionValueLevel;
        public int HistoryNum = 3;   //历史帧数
        public int ThresholdVar = 16;   //差分门限
        public int ThresholdColor = 128;
        public boolean UseShadow = true;    // 是否使能阴影检测
        public double SensitiveValue = 0.09;   // 灵敏度
        public double LearningRate = 0.03;    // 学习速率
        public double ThresholdDistance = 200;    // 灵敏度
        public int KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配
        public int NSamples = 10;   //背景样本参数
        public int ReturnType = 0;  //返回类型

        public OpenCVSensitivePolicySet(int motionValueLevel) {
            this.motionValueLevel = motionValueLevel;
        }
    }

    /**
     * A negative level enters the first band but matches neither the start level nor any offset,
     * so it falls through every band and leaves the [90-100] base values: HistoryNum 3,
     * ThresholdVar 12, ThresholdDistance 160 and SensitiveValue 0.02. A level above 100 matches no
     * band and keeps the constructor defaults.
     */
    public static OpenCVSensitivePolicySet getOpenCVSensitivePolicySet(int motionValueLevel) {
        OpenCVSensitivePolicySet openCVSensitivePolicySet = new OpenCVSensitivePolicySet(motionValueLevel);

        // Example: level 5 gives HistoryNum 300-100=200, ThresholdVar 65, ThresholdDistance 900,
        // SensitiveValue 10-2.5=7.5 and KNNSamples 3.
        if (motionValueLevel < 10) {//[0-10)
            openCVSensitivePolicySet.HistoryNum = 300;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 70;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 1000;
            openCVSensitivePolicySet.SensitiveValue = 10;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 3;   //使用在KNN或K邻近背景消减匹配

            // Each band returns at its exact start level, and its loop then finds the offset i
            // from 1 to 9 and returns after the subtraction. Control reaches the next band only
            // when no offset matched.
            if (motionValueLevel == 0) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == i) {
                    openCVSensitivePolicySet.HistoryNum -= i * 20;
                    openCVSensitivePolicySet.ThresholdVar -= i;
                    openCVSensitivePolicySet.ThresholdDistance -= i * 20;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.5;
                    return openCVSensitivePolicySet;
                }
            }

        }

        // Example: level 15 gives HistoryNum 100, ThresholdVar 55, ThresholdDistance 700 and
        // SensitiveValue 5-1=4.
        if (motionValueLevel < 20) {//[10-20)
            openCVSensitivePolicySet.HistoryNum = 200;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 60;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 800;
            openCVSensitivePolicySet.SensitiveValue = 5;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 3;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 10) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 10 + i) {
                    openCVSensitivePolicySet.HistoryNum -= i * 20;
                    openCVSensitivePolicySet.ThresholdVar -= i;
                    openCVSensitivePolicySet.ThresholdDistance -= i * 20;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.2;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Example: level 25 gives HistoryNum 180-25=155, ThresholdVar 45, ThresholdDistance 500
        // and SensitiveValue 2. KNNSamples stays 3 here and is 2 from the next band on.
        if (motionValueLevel < 30) {//[20-30)
            openCVSensitivePolicySet.HistoryNum = 180;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 50;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 600;
            openCVSensitivePolicySet.SensitiveValue = 3;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 3;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 20) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 20 + i) {
                    openCVSensitivePolicySet.HistoryNum -= i * 5;
                    openCVSensitivePolicySet.ThresholdVar -= i;
                    openCVSensitivePolicySet.ThresholdDistance -= i * 20;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.2;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Example: level 35 gives HistoryNum 135, ThresholdVar 35, ThresholdDistance 350 and
        // SensitiveValue 0.75.
        if (motionValueLevel < 40) {//[30-40)
            openCVSensitivePolicySet.HistoryNum = 150;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 40;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 400;
            openCVSensitivePolicySet.SensitiveValue = 1;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 30) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 30 + i) {
                    openCVSensitivePolicySet.HistoryNum -= i * 3;
                    openCVSensitivePolicySet.ThresholdVar -= i;
                    openCVSensitivePolicySet.ThresholdDistance -= i * 10;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.05;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Example: level 45 gives HistoryNum 115, ThresholdVar 25, ThresholdDistance 250 and
        // SensitiveValue 0.50-0.15=0.35.
        if (motionValueLevel < 50) {//[40-50)
            openCVSensitivePolicySet.HistoryNum = 120;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 30;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 300;
            openCVSensitivePolicySet.SensitiveValue = 0.50;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 40) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 40 + i) {
                    openCVSensitivePolicySet.HistoryNum -= i;
                    openCVSensitivePolicySet.ThresholdVar -= i;
                    openCVSensitivePolicySet.ThresholdDistance -= i * 10;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.03;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // From this band on, HistoryNum stays at the band value and ThresholdVar drops by a flat 2
        // for every offset. Example: level 57 gives ThresholdVar 18, SensitiveValue 0.2-0.07=0.13
        // (within double rounding) and ThresholdDistance 193.
        if (motionValueLevel < 60) {//[50-60)
            openCVSensitivePolicySet.HistoryNum = 90;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 20;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 200;
            openCVSensitivePolicySet.SensitiveValue = 0.200;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 50) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 50 + i) {
                    openCVSensitivePolicySet.ThresholdVar -= 2;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.01;
                    openCVSensitivePolicySet.ThresholdDistance -= i;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Example: level 65 gives HistoryNum 60, ThresholdVar 16, SensitiveValue 0.09-0.01=0.08
        // and ThresholdDistance 185.
        if (motionValueLevel < 70) {//[60-70)
            openCVSensitivePolicySet.HistoryNum = 60;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 18;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 190;
            openCVSensitivePolicySet.SensitiveValue = 0.09;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 60) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 60 + i) {
                    openCVSensitivePolicySet.ThresholdVar -= 2;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.002;
                    openCVSensitivePolicySet.ThresholdDistance -= i;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Example: level 75 gives ThresholdVar 14, SensitiveValue 0.07-0.01=0.06 and
        // ThresholdDistance 175.
        if (motionValueLevel < 80) {//[70-80)
            openCVSensitivePolicySet.HistoryNum = 30;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 16;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 180;
            openCVSensitivePolicySet.SensitiveValue = 0.07;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 70) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 70 + i) {
                    openCVSensitivePolicySet.ThresholdVar -= 2;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.002;
                    openCVSensitivePolicySet.ThresholdDistance -= i;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Example: level 85 gives ThresholdVar 12, SensitiveValue 0.05-0.015=0.035 and
        // ThresholdDistance 165.
        if (motionValueLevel < 90) {//[80-90)
            openCVSensitivePolicySet.HistoryNum = 10;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 14;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 170;
            openCVSensitivePolicySet.SensitiveValue = 0.05;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 80) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i < 10; i++) {
                if (motionValueLevel == 80 + i) {
                    openCVSensitivePolicySet.ThresholdVar -= 2;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.003;
                    openCVSensitivePolicySet.ThresholdDistance -= i;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // The last band includes 100, and its loop runs to i = 10 to reach it: level 100 gives
        // ThresholdVar 10, SensitiveValue 0.02-0.01=0.01 and ThresholdDistance 150.
        if (motionValueLevel <= 100) {//[90-100]
            openCVSensitivePolicySet.HistoryNum = 3;   //历史帧数
            openCVSensitivePolicySet.ThresholdVar = 12;   //差分门限
            openCVSensitivePolicySet.ThresholdDistance = 160;
            openCVSensitivePolicySet.SensitiveValue = 0.020;   // 灵敏度
            openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配

            if (motionValueLevel == 90) {
                return openCVSensitivePolicySet;
            }

            for (int i = 1; i <= 10; i++) {
                if (motionValueLevel == 90 + i) {
                    openCVSensitivePolicySet.ThresholdVar -= 2;
                    openCVSensitivePolicySet.SensitiveValue -= i * 0.001;
                    openCVSensitivePolicySet.ThresholdDistance -= i;
                    return openCVSensitivePolicySet;
                }
            }
        }

        // Reached only for levels outside 0..100, as traced above.
        return openCVSensitivePolicySet;
    }

    /**
     * Clamps the level to 0..100 before the curve lookup, so the curve's 0.5 fallback is never
     * used from here, while motionValueLevel keeps the unclamped value. HistoryNum, ThresholdVar,
     * ThresholdDistance and KNNSamples are the same for every level, and the remaining fields keep
     * their defaults.
     */
    public static OpenCVSensitivePolicySet getOpenCVSensitivePolicySet2(final int motionValueLevel) {
        OpenCVSensitivePolicySet openCVSensitivePolicySet = new OpenCVSensitivePolicySet(motionValueLevel);
        openCVSensitivePolicySet.HistoryNum = 90;   //历史帧数
        openCVSensitivePolicySet.ThresholdVar = 20;   //差分门限
        openCVSensitivePolicySet.ThresholdDistance = 200;
        openCVSensitivePolicySet.KNNSamples = 2;   //使用在KNN或K邻近背景消减匹配
        openCVSensitivePolicySet.SensitiveValue = getNumberAtPosition((Math.max(motionValueLevel, 0)) > 100 ? 100 : Math.max(motionValueLevel, 0));

        return openCVSensitivePolicySet;
    }

    /*
        0 为 20；1-50 从 10 递减；51-100 从 0.2 递减；其他为 0.5
 */
    public static double getNumberAtPosition(int position) {
        double value;
        // Level 0 maps to 20, twice the value for level 1, so level 0 needs by far the largest
        // score.
        if (position == 0) {
            value = 20;
        } else if (position >= 1 && position <= 50) {
            double minVal = 10;
            double step = -0.2;
            // Example: position 1 gives 10, 26 gives 10-5=5 and 50 gives 10-9.8=0.2, within double
            // rounding.
            value = minVal + (position - 1) * step;
        } else if (position > 50 && position <= 100) {
            double minVal = 0.2;
            // This step spreads a drop of about 0.18 over the 50 positions from 50 to 100.
            double step = -0.0036000000000000003;
            // The offset is counted from 50, not 51, so position 51 gives about 0.1964, just below
            // the 0.2 at 50, and 100 gives about 0.2-0.18=0.02.
            value = minVal + (position - 50) * step;
        } else {
            // Negative positions and positions above 100 get 0.5.
            value = 0.5;
        }
        return value;

    }

}
