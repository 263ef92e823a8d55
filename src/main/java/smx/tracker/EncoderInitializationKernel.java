package smx.tracker;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 *  EncoderInitializationKernel is a class offering methods to initialize
 *  the encoder readings of a laser tracker.
 */
public class EncoderInitializationKernel {

    /**
     * Finds the location of the index line on the encoder tapes. This returns a set
     * of four parameters:
     *   1. the number of readings from the leading edge of the index
     *      line to the datum point,
     *   2. the mean detector angle at the datum point,
     *   3. the normalized reference encoder reading at the datum point,
     *   4. zero angle position
     *
     *@param  logWriter         the log PrintWriter
     *@param  encoderReading    the encoder readings
     *@param  indexFlag         index flags returned by motors
     *@param  y1                output of detector 1, sine
     *@param  x1                output of detector 1, cosine
     *@param  y2                output of detector 2, sine
     *@param  x2                output of detector 2, cosine
     *@param  y3                output of detector 3, sine
     *@param  x3                output of detector 3, cosine
     *@param  pZeroOld          old zero angle position
     *@param  front             azF or zeF
     *@param  back              zeB
     *@param  mode              "azimuth" or "zenith"
     *@return                   < pQIP, pQIV, pQREF, new zero angle position >,
     *                          or null if an edge of the index was not found
     */
    public static double[] EncoderDatumParameters(
            PrintWriter logWriter,
            double[] encoderReading, long[] indexFlag,
            double[] y1, double[] x1,
            double[] y2, double[] x2,
            double[] y3, double[] x3,
            double pZeroOld,
            double front, double back,
            String mode) {

        // Every log helper writes through this shared static field, so output from any method goes
        // to the writer given by the most recent call. A null writer turns all logging off.
        EncoderInitializationKernel.logWriter = logWriter;
        Date d = new Date();
        log(d);
        log(",");
        log("Begin,EncoderDatumParameters,V01,");
        logln(mode);

        //
        // find index of leading edge
        //
        int leadingEdge = -1;
        // The leading edge is the first sample whose flag equals exactly 1. Any other nonzero
        // value is not treated as set.
        for (int i=0; i<indexFlag.length; i++) {
            if (indexFlag[i] == 1) {
                leadingEdge = i;
                log("leading edge,");
                logln(leadingEdge);
                break;
            }
        }
        // On failure this returns null instead of an array, so callers must check before indexing
        // the result.
        if (leadingEdge == -1) {
            logln("ERROR,leading edge not found.");
            log(d);
            log(",");
            logln("End,EncoderDatumParameters,");
            return null;
        }

        //
        // find index of trailing edge
        //
        int trailingEdge = -1;
        // The trailing edge is the first 0 after the leading edge. The flagged run is therefore
        // leadingEdge .. trailingEdge-1.
        for (int i=leadingEdge+1; i<indexFlag.length; i++) {
            if (indexFlag[i] == 0) {
                trailingEdge = i;
                log("trailing edge,");
                logln(trailingEdge);
                break;
            }
        }
        if (trailingEdge == -1) {
            logln("ERROR,trailing edge not found.");
            log(d);
            log(",");
            logln("End,EncoderDatumParameters,");
            return null;
        }

        // There are at most five slots: the leading edge, one wrap per detector (three), and the
        // trailing edge.
        int[] criticalPoint = new int[5];
        criticalPoint[0] = leadingEdge;
        int numCriticalPoints = 1;

        //
        // RH detector 1
        // search between the edges for a transition from negative to
        // positive pi
        //
        // note: could have missed transition if moving faster than
        //       2 * PI transitions per reading
        //
        double arcTanValue;
        double previousArcTanValue;
        int j;
        // atan2 returns (-pi, pi], so a step larger than pi between neighbouring samples marks a
        // wrap. Only the first wrap strictly between the edges is kept for each detector.
        previousArcTanValue = Math.atan2(y1[leadingEdge], x1[leadingEdge]);
        for (j=leadingEdge+1; j<trailingEdge; j++) {
            arcTanValue = Math.atan2(y1[j], x1[j]);
            if (Math.abs(arcTanValue - previousArcTanValue) >  Math.PI) {
                criticalPoint[numCriticalPoints++] = j;
                break;
            }
            previousArcTanValue = arcTanValue;
        }

        //
        // RH detector 2
        // search between the edges for a transition from negative to
        // positive pi
        //
        // note: could have missed transition if moving faster than
        //       2 * PI transitions per reading
        //
        previousArcTanValue = Math.atan2(y2[leadingEdge], x2[leadingEdge]);
        arcTanValue = 0;
        for (j=leadingEdge+1; j<trailingEdge; j++) {
            arcTanValue = Math.atan2(y2[j], x2[j]);
            if (Math.abs(arcTanValue - previousArcTanValue) >  Math.PI) {
                criticalPoint[numCriticalPoints++] = j;
                break;
            }
            previousArcTanValue = arcTanValue;
        }

        //
        // RH detector 3
        //
        previousArcTanValue = Math.atan2(y3[leadingEdge], x3[leadingEdge]);
        arcTanValue = 0;
        for (j=leadingEdge+1; j<trailingEdge; j++) {
            arcTanValue = Math.atan2(y3[j], x3[j]);
            if (Math.abs(arcTanValue - previousArcTanValue) >  Math.PI) {
                criticalPoint[numCriticalPoints++] = j;
                break;
            }
            previousArcTanValue = arcTanValue;
        }

        // The trailing edge always closes the list. The list holds between 2 and 5 points.
        criticalPoint[numCriticalPoints++] = trailingEdge;

        //
        // shrink the critical points array down to size
        //
        int[] criticalPoints = new int[numCriticalPoints];
        // The unused slots are dropped so that the sort and the gap scan see only recorded points.
        System.arraycopy(criticalPoint, 0, criticalPoints, 0, numCriticalPoints);

        //
        // sort the critical point array in increasing order
        //
        BubbleSort(criticalPoints);

        log("critical points,");
        PrintVector(criticalPoints,logWriter);

        //
        // find the largest gap in the critical points array
        //
        int largestGap = -1;
        int datumPoint = -1;
        // Gaps are compared with a strict >, so on a tie the earlier gap wins. With sorted points
        // {10, 14, 30, 36} the gaps are 4, 16 and 6, and the datum is 14 + 16/2 - 1 = 21. The
        // division is integer division.
        for (int i=1; i<criticalPoints.length; i++) {
            int gapSize = criticalPoints[i] - criticalPoints[i-1];
            if (gapSize > largestGap) {
                largestGap = gapSize;
                datumPoint = criticalPoints[i-1] + gapSize/2 - 1;
            }
        }
        log("datum point abs,");
        logln(datumPoint);

        double tapePos = 0;

        //
        // best QIV
        //
        double pqivNew = (Math.atan2(y1[datumPoint], x1[datumPoint]) +
                          Math.atan2(y2[datumPoint], x2[datumPoint]) +
                          Math.atan2(y3[datumPoint], x3[datumPoint]))/3;
        // The datum lies mid-gap between wraps, so none of the three angles is at its ±pi jump
        // there. That is what lets a plain arithmetic mean of the three stand for the detector
        // angle.
        log("pQIV new,");
        logln(pqivNew);

        //
        // best QIP
        //
        double pqipNew = datumPoint - leadingEdge;
        // pQIP is the datum's offset in samples from the leading edge, stored as a double.
        log("pQIP new,");
        logln(pqipNew);

        //
        // compute the new zero angle position from the front (and for
        // zenith also the back) readings
        //
        double pZeroNew;
        // Only the exact text "zenith" (any case) takes this branch. Any other mode string is
        // treated as azimuth.
        if (mode.equalsIgnoreCase("zenith")) {
            log("zeF,");
            logln(front);
            log("zeB,");
            logln(back);
            double zeFN = NormalizeAngle(front);
            double zeBN = NormalizeAngle(back);
            log("zeFN,");
            logln(zeFN);
            log("zeBN,");
            logln(zeBN);
            double dze2f = zeFN + zeBN;
            // The zenith zero moves by half the sum of the normalized front and back readings, and
            // the result is not re-normalized. For example, zeFN = 0.02 and zeBN = 0.04 give
            // pZeroNew = pZeroOld - 0.03.
            pZeroNew = pZeroOld - 0.5 * (dze2f);
            log("dze2f,");
            logln(dze2f);
            log("pZE0 old,");
            logln(pZeroOld);
            log("pZE0 new,");
            logln(pZeroNew);
        }
        else {
            log("azF,");
            logln(front);
            double azFN = NormalizeAngle(front);
            log("azFN,");
            logln(azFN);
            // For example, pZeroOld = 0 and azFN = 0.1 give NormalizeAngle(-pi/2 - 0.1) = -1.6708.
            pZeroNew = NormalizeAngle(pZeroOld - Math.PI/2 - azFN);
            log("pAZ0 old,");
            logln(pZeroOld);
            log("pAZ0 new,");
            logln(pZeroNew);
        }
        //
        // best QREF
        //
        double pqrefNew = NormalizeAngle(encoderReading[datumPoint] + (pZeroNew - pZeroOld));
        // pQREF shifts the reading at the datum by the same amount the zero moved, then wraps it
        // to ±pi.
        log("pQREF new,");
        logln(pqrefNew);

        // The slot order must match the documented return: QIP, QIV, QREF, zero.
        double[] newParam = new double[4];
        newParam[0] = pqipNew;
        newParam[1] = pqivNew;
        newParam[2] = pqrefNew;
        newParam[3] = pZeroNew;

        log(d);
        log(",");
        logln("End,EncoderDatumParameters,");
        return newParam;
    }


    /**
     * Determines the encoder offset W0 from a single instance of an encoder
     * traversing the CCC index. A best fit is used to determine the slope and
     * intercept of the line surrounding the index point. The mean angle of the
     * three detectors is fitted against the encoder readings.
     *
     *@param  mode              String
     *@param  logWriter         PrintWriter
     *@param  q0                double
     *@param  qRef              double
     *@param  indexValue        double
     *@param  ip                int
     *@param  rdg               double[]
     *@param  ln                long[]
     *@param  y1                double[]
     *@param  x1                double[]
     *@param  y2                double[]
     *@param  x2                double[]
     *@param  y3                double[]
     *@param  x3                double[]
     *@return  updatedQ0        double
     * @exception TrackerException if more than one trailing edge is found
     */
    public static double EncoderOffsetFromIndexTraverse(String mode,
                                                 PrintWriter logWriter,
                                                 double q0, double qRef, double indexValue, int ip,
                                                 double[] rdg, long[] ln,
                                                 double[] y1, double[] x1,
                                                 double[] y2, double[] x2,
                                                 double[] y3, double[] x3) throws TrackerException {

        // This replaces the shared static writer used by every log helper.
        EncoderInitializationKernel.logWriter = logWriter;
        Date d = new Date();
        log(d);
        log(",");
        log("Begin,EncoderOffsetFromIndexTraverse,V01,");
        logln(mode);

        //
        // print initial parameters
        //
        log("pQ0,");
        logln(q0);
        log("pQREF,");
        logln(qRef);
        log("pIV,");
        logln(indexValue);
        log("pIP,");
        logln(ip);

        //
        // find index of leading edge
        //
        int leadingEdge = -1;
        for (int i=0; i<ln.length; i++) {
            if (ln[i] == 1) {
                leadingEdge = i;
                log("leading edge,");
                logln(leadingEdge);
                break;
            }
        }
        // Unlike EncoderDatumParameters, a missing edge here returns q0 unchanged instead of null.
        if (leadingEdge == -1) {
            logln("ERROR,leading edge not found.");
            return q0;
        }

        //
        // find index of trailing edge
        //
        int count = 0;
        int trailingEdge = -1;
        // This counts every 1-to-0 transition after the leading edge. A second transition means
        // the flag toggled during the traverse, and the method throws at once.
        for (int i=leadingEdge+1; i<ln.length; i++) {
            if ((ln[i-1] == 1) && (ln[i] == 0)) {
                trailingEdge = i;
                log("trailing edge,");
                logln(trailingEdge);
                count++;
                if (count > 1) {
                    throw new TrackerException(Tracker.res.getString("Vibrations_Detected"));
                }
            }
        }
        // A missing trailing edge is only logged. The window below depends only on leadingEdge and
        // ip.
        if (trailingEdge == -1) {
            logln("ERROR,trailing edge not found.");
        }

        //
        // create an encoder reading sub vector, included are 2*N points
        // equally spaced around leadingEdge + ip
        //
        int N = 100;
        // The window is 200 samples starting at leadingEdge + ip - 100. It needs leadingEdge + ip
        // >= 100 and leadingEdge + ip + 100 <= rdg.length, or arraycopy throws
        // IndexOutOfBoundsException. For example, leadingEdge 250 and ip 40 give samples 190..389.
        int startIndex = leadingEdge + ip - N;
        double[] ecdrRdg = new double[2 * N];
        System.arraycopy(rdg, startIndex, ecdrRdg, 0, 2 * N);

        //
        // remove any 2pi discontinuities from encoder readings
        //
        for (int i=0; i<ecdrRdg.length; i++) {
            // IEEEremainder subtracts the nearest multiple of 2pi. For example, 7.0 becomes
            // 0.7168.
            ecdrRdg[i] = Math.IEEEremainder(ecdrRdg[i], 2*Math.PI);
        }

        //
        // create an angle vector (radians) with elements corresponding
        // to the encoder vector
        //
        double[] at = new double[2 * N];
        int atIndex = 0;
        // The detector arrays are indexed like rdg, so at[k] pairs with ecdrRdg[k].
        for (int i=startIndex; i<startIndex+2*N; i++) {
            double arcTanValue1 = Math.atan2(y1[i], x1[i]);
            double arcTanValue2 = Math.atan2(y2[i], x2[i]);
            double arcTanValue3 = Math.atan2(y3[i], x3[i]);
            at[atIndex++] = (arcTanValue1 + arcTanValue2 + arcTanValue3)/3;
        }

        log("rdg,");
        PrintVector(ecdrRdg,logWriter);
        log("at,");
        PrintVector(at,logWriter);

        //
        // least squares fit of angle against encoder reading
        //
        double[] A = CalcRegressionParameters(logWriter, ecdrRdg, at);
        // The fit is at = A[0] + A[1]*reading. It returns null when the readings are degenerate,
        // for example when all are equal.
        if (A == null) {
            logln("ERROR,fit failed.");
            return q0;
        }
        log("fit c0,");
        log(A[0]);
        log(",fit c1,");
        logln(A[1]);

        //
        // encoder reading at which the fit reaches the index value
        //
        double qNew = (indexValue - A[0])/A[1];
        log("indexReading,");
        logln(qNew);
        // qNew first holds the reading at which the fit equals indexValue. For example, A0 = 0.1,
        // A1 = 2 and indexValue = 0.5 give 0.2. Then q0 = 1 and qRef = 0.15 give 1 - (0.2 - 0.15)
        // = 0.95.
        qNew = q0 - (qNew - qRef);
        log("oldQ0,");
        logln(q0);
        log("newQ0,");
        logln(qNew);

        log(d);
        log(",");
        logln("End,EncoderOffsetFromIndexTraverse");

        return qNew;
    }


    /**
     * Encoder offset W0 from a traverse crossing a vibrating index. The vibrating
     * index position will be determined from the mean of the index edge locations.
     * Best fits are used to determine the slope and intercept for each detector;
     * the averaged fit gives the encoder reading at the index value.
     *
     *@param  mode              String
     *@param  logWriter         PrintWriter
     *@param  q0                double
     *@param  qRef              double
     *@param  indexValue        double
     *@param  ip                int
     *@param  encoderReading    double[]
     *@param  indexFlag         long[]
     *@param  y1                double[]
     *@param  x1                double[]
     *@param  y2                double[]
     *@param  x2                double[]
     *@param  y3                double[]
     *@param  x3                double[]
     *@param  ecdrRdg           double[]
     *@return  updatedQ0        double
     * @exception TrackerException if the index or a fit could not be determined
     */
    public static double EncoderOffsetFromVibratingTraverse(String mode, PrintWriter logWriter,
                                                            double q0, double qRef, double indexValue, int ip,
                                                            double[] encoderReading, long[] indexFlag,
                                                            double[] y1, double[] x1,
                                                            double[] y2, double[] x2,
                                                            double[] y3, double[] x3,
                                                            double[] ecdrRdg) throws TrackerException {

        // This replaces the shared static writer used by every log helper.
        EncoderInitializationKernel.logWriter = logWriter;
        Date d = new Date();
        log(d);
        log(",");
        log("Begin,EncoderOffsetFromVibratingTraverse,V02,");
        logln(mode);

        // print initial parameters
        log("pQ0,");
        logln(q0);
        log("pQREF,");
        logln(qRef);
        log("pIV,");
        logln(indexValue);
        log("pIP,");
        logln(ip);

        // sort the arrays by encoder reading
        ArrayList dataList = new ArrayList();
        // Each sample's flag and three angles are bundled with its reading so that sorting keeps
        // them together. Every input array must be at least encoderReading.length long.
        for (int i=0, n = encoderReading.length; i<n; i++) {
            double arcTanValue1 = Math.atan2(y1[i], x1[i]);
            double arcTanValue2 = Math.atan2(y2[i], x2[i]);
            double arcTanValue3 = Math.atan2(y3[i], x3[i]);
            dataList.add(new LineJumpDataPoint(encoderReading[i], indexFlag[i],
                                               arcTanValue1,
                                               arcTanValue2,
                                               arcTanValue3));
        }
        // Ordering is by encoder reading only. Collections.sort is stable, so samples with equal
        // readings keep their input order.
        Collections.sort(dataList);
        int size = encoderReading.length;
        double[] sortedEncoderReading = new double[size];
        long[] sortedIndexFlag = new long[size];
        double[] sortedRHD1ArcTan = new double[size];
        double[] sortedRHD2ArcTan = new double[size];
        double[] sortedRHD3ArcTan = new double[size];
        for (int i=0; i<size; i++) {
            LineJumpDataPoint dataPoint = (LineJumpDataPoint)dataList.get(i);
            sortedEncoderReading[i] = dataPoint.getEncoderReading();
            sortedIndexFlag[i] = dataPoint.getIndexFlag();
            sortedRHD1ArcTan[i] = dataPoint.getArcTan1();
            sortedRHD2ArcTan[i] = dataPoint.getArcTan2();
            sortedRHD3ArcTan[i] = dataPoint.getArcTan3();
        }

        // find the leading and trailing edge values
        double leadingEdge = 0;
        double leadingEdgeFirst = 0;
        double trailingEdge = 0;
        double trailingEdgeLast = 0;
        double largestRunStartValue = 0;
        double largestRunEndValue = 0;
        double currentRunStartValue = 0;
        int largestRunSize = 0;
        int currentRunSize = 0;
        int notFound = 0;
        // Over the sorted samples this tracks the first and the last flagged reading, plus the
        // longest contiguous run of flagged samples. A strict > keeps the earlier of two equally
        // long runs.
        for (int i=0; i<size; i++) {
            if (sortedIndexFlag[i] == 1) {
                if (notFound == 0) {
                    leadingEdgeFirst = sortedEncoderReading[i];
                    notFound = 1;
                }
                trailingEdgeLast = sortedEncoderReading[i];
                if (currentRunSize == 0) {
                    // new run started
                    currentRunStartValue = sortedEncoderReading[i];
                }
                currentRunSize++;
                double currentRunEndValue = sortedEncoderReading[i];
                if (currentRunSize > largestRunSize) {
                    largestRunSize = currentRunSize;
                    largestRunStartValue = currentRunStartValue;
                    largestRunEndValue = currentRunEndValue;
                }
            }
            else {
                currentRunSize = 0;
            }
        }
        // Each edge is the mean of the outermost flagged reading and the end of the longest run.
        // For example, first flagged 1.00 with longest run 1.05..1.20 gives a leading edge of
        // 1.025. Last flagged 1.25 gives a trailing edge of 1.225.
        leadingEdge = (leadingEdgeFirst + largestRunStartValue)/2;
        trailingEdge = (trailingEdgeLast + largestRunEndValue)/2;
        logln("leading edge @  " + leadingEdge);
        logln("trailing edge @ " + trailingEdge);

        // Zero doubles as the not-found marker, so an edge computed as exactly 0 also throws.
        if (leadingEdge == 0) {
            logln("ERROR,leading edge not found.");
            throw new TrackerException(Tracker.res.getString("Failed_To_Find_Leading_Edge"));
        }
        if (trailingEdge == 0) {
            logln("ERROR,trailing edge not found.");
        }

        // find the index center value
        double leadingEdgeCenter = 0;
        // This finds the first neighbouring pair in the separate ecdrRdg array that rises across
        // the leading edge, then takes the value ip samples further on. i + ip must stay below
        // ecdrRdg.length. For example, a crossing at i = 50 with ip = 30 uses ecdrRdg[80].
        for (int i=1; i<ecdrRdg.length; i++) {
            if ((ecdrRdg[i-1] <= leadingEdge) && (ecdrRdg[i] >= leadingEdge)) {
                leadingEdgeCenter = ecdrRdg[i+ip];
                break;
            }
        }
        // Zero is the not-found marker here too.
        if (leadingEdgeCenter == 0) {
            logln("ERROR,index center value not found.");
            throw new TrackerException(Tracker.res.getString("Failed_To_Find_Index_Point_Center"));
        }

        // search for the leading edge center value
        int centerPoint = -1;
        // The result is the first sorted index at or just above the center value, so centerPoint
        // is at least 1.
        for (int i=1; i<size; i++) {
            if ((sortedEncoderReading[i-1] <= leadingEdgeCenter) &&
                (sortedEncoderReading[i] >= leadingEdgeCenter)) {
                centerPoint = i;
                break;
            }
        }
        if (centerPoint == -1) {
            logln("ERROR,center index not found in encoder readings.");
            throw new TrackerException(Tracker.res.getString("Failed_To_Find_Index_Point_Center"));
        }
        logln("center val @  " + sortedEncoderReading[centerPoint]);

        //////////////////////////////
        // find index points on chord /
        //////////////////////////////
        int readHeadRHD1Min = -1;
        int readHeadRHD2Min = -1;
        int readHeadRHD3Min = -1;
        boolean foundMin1 = false;
        boolean foundMin2 = false;
        boolean foundMin3 = false;
        // The backward scan compares i with i+1 for pairs ending at or below the center. For each
        // head, min is the first sample after the nearest wrap below the center.
        for (int i=centerPoint-1; i>=0; i--) {

            // read head RHD 1
            if (Math.abs(sortedRHD1ArcTan[i] - sortedRHD1ArcTan[i+1]) > Math.PI) {
                if (!foundMin1) {
                    logln("found beginning discontinuity of read head 1");
                    readHeadRHD1Min = i + 1;
                    foundMin1 = true;
                }
            }

            // read head RHD 2
            if (Math.abs(sortedRHD2ArcTan[i] - sortedRHD2ArcTan[i+1]) > Math.PI) {
                if (!foundMin2) {
                    logln("found beginning discontinuity of read head 2");
                    readHeadRHD2Min = i + 1;
                    foundMin2 = true;
                }
            }

            // read head RHD 3
            if (Math.abs(sortedRHD3ArcTan[i] - sortedRHD3ArcTan[i+1]) > Math.PI) {
                if (!foundMin3) {
                    logln("found beginning discontinuity of read head 3");
                    readHeadRHD3Min = i + 1;
                    foundMin3 = true;
                }
            }
            if (foundMin1 && foundMin2 && foundMin3) {
                break;
            }
        }

        // if the minimums couldn't be determined by a discontinuity, assume the beginning of the traverse
        if (!foundMin1) {
            readHeadRHD1Min = 0;
        }
        if (!foundMin2) {
            readHeadRHD2Min = 0;
        }
        if (!foundMin3) {
            readHeadRHD3Min = 0;
        }

        int readHeadRHD1Max = -1;
        int readHeadRHD2Max = -1;
        int readHeadRHD3Max = -1;
        boolean foundMax1 = false;
        boolean foundMax2 = false;
        boolean foundMax3 = false;
        // The forward scan compares i with i-1, which is valid because centerPoint >= 1. For each
        // head, max is the last sample before the nearest wrap above the center.
        for (int i=centerPoint+1; i<size; i++) {

            // read head RHD 1
            if (Math.abs(sortedRHD1ArcTan[i] - sortedRHD1ArcTan[i-1]) > Math.PI) {
                if (!foundMax1) {
                    logln("found end discontinuity of read head 1");
                    readHeadRHD1Max = i - 1;
                    foundMax1 = true;
                }
            }

            // read head RHD 2
            if (Math.abs(sortedRHD2ArcTan[i] - sortedRHD2ArcTan[i-1]) > Math.PI) {
                if (!foundMax2) {
                    logln("found end discontinuity of read head 2");
                    readHeadRHD2Max = i - 1;
                    foundMax2 = true;
                }
            }

            // read head RHD 3
            if (Math.abs(sortedRHD3ArcTan[i] - sortedRHD3ArcTan[i-1]) > Math.PI) {
                if (!foundMax3) {
                    logln("found end discontinuity of read head 3");
                    readHeadRHD3Max = i - 1;
                    foundMax3 = true;
                }
            }
            if (foundMax1 && foundMax2 && foundMax3) {
                break;
            }
        }

        // if the maximums couldn't be determined by a discontinuity, assume the end of the traverse
        if (!foundMax1) {
            readHeadRHD1Max = size - 1;
        }
        if (!foundMax2) {
            readHeadRHD2Max = size - 1;
        }
        if (!foundMax3) {
            readHeadRHD3Max = size - 1;
        }

        // Each head is fitted over its own wrap-free range, so its angle is continuous within the
        // fit. Sample max itself is excluded by readHeadRegression.
        double[] A = readHeadRegression(readHeadRHD1Min, readHeadRHD1Max, sortedEncoderReading, sortedRHD1ArcTan);
        if (A == null) {
            logln("ERROR,fit1 failed.");
            throw new TrackerException(Tracker.res.getString("Fit_1_Failed"));
        }
        log("fit c0,");
        log(A[0]);
        log(",fit c1,");
        logln(A[1]);
        double[] B = readHeadRegression(readHeadRHD2Min, readHeadRHD2Max, sortedEncoderReading, sortedRHD2ArcTan);
        if (B == null) {
            logln("ERROR,fit2 failed.");
            throw new TrackerException(Tracker.res.getString("Fit_2_Failed"));
        }
        log("fit c0,");
        log(B[0]);
        log(",fit c1,");
        logln(B[1]);
        double[] C = readHeadRegression(readHeadRHD3Min, readHeadRHD3Max, sortedEncoderReading, sortedRHD3ArcTan);
        if (C == null) {
            logln("ERROR,fit3 failed.");
            throw new TrackerException(Tracker.res.getString("Fit_3_Failed"));
        }
        log("fit c0,");
        log(C[0]);
        log(",fit c1,");
        logln(C[1]);

        // average the slope and intercept of the read heads
        double[] D = {(A[0] + B[0] + C[0])/3, (A[1] + B[1] + C[1])/3};

        // Intercepts and slopes are averaged, then solved for the reading at indexValue. For
        // example, D = {0.1, 2} and indexValue = 0.5 give 0.2.
        double qNew = (indexValue - D[0])/D[1];
        log("indexReading,");
        logln(qNew);
        // The difference from the wrapped center reading is only logged. It does not affect the
        // result.
        double diff = Math.abs(qNew - Math.IEEEremainder(sortedEncoderReading[centerPoint], 2*Math.PI));
        logln("Difference between computed datum and estimate," + diff);
        // This applies the same offset update as EncoderOffsetFromIndexTraverse: q0 - (qNew -
        // qRef).
        qNew = q0 - (qNew - qRef);
        log("oldQ0,");
        logln(q0);
        log("newQ0,");
        logln(qNew);

        log(d);
        log(",");
        logln("End,EncoderOffsetFromVibratingTraverse");

        return qNew;

    }



    ////////////
    // methods /
    ////////////

    private static class LineJumpDataPoint implements Comparable {

        /**
         * One sample for the sort. Objects compare by encoder reading alone, and equal readings
         * compare as 0.
         */
        private double encoderReading;
        private long indexFlag;
        private double arcTan1;
        private double arcTan2;
        private double arcTan3;

        public LineJumpDataPoint(double encoderReading, long indexFlag,
                                 double arcTan1, double arcTan2, double arcTan3) {
            this.encoderReading = encoderReading;
            this.indexFlag = indexFlag;
            this.arcTan1 = arcTan1;
            this.arcTan2 = arcTan2;
            this.arcTan3 = arcTan3;
        }

        public double getEncoderReading() {
            return encoderReading;
        }

        public long getIndexFlag() {
            return indexFlag;
        }

        public double getArcTan1() {
            return arcTan1;
        }

        public double getArcTan2() {
            return arcTan2;
        }

        public double getArcTan3() {
            return arcTan3;
        }

        @Override
        public int compareTo(Object o) {
            LineJumpDataPoint p = (LineJumpDataPoint) o;
            // Double.compare places NaN after every number and -0.0 before 0.0.
            return Double.compare(encoderReading, p.encoderReading);
        }
    }


    /**
     *  Fits the read head angles against the encoder readings in the
     *  range [min, max).
     *
     *@param  min              int
     *@param  max              int
     *@param  ecdrRdg          double[]
     *@param  hd1RHD_BAL_ARCTAN    double[]
     *@return                  double[] intercept and slope, or null if the fit failed
     */
    private static double[] readHeadRegression(int min, int max, double[] ecdrRdg, double[] hd1RHD_BAL_ARCTAN) {
        // This copies samples [min, max). If max equals min the copy is empty, the fit returns
        // null, and the caller throws. If max is below min, a NegativeArraySizeException is
        // thrown.
        double[] tempEcdrRdg = new double[max - min];
        System.arraycopy(ecdrRdg, min, tempEcdrRdg, 0, max - min);
        for (int i=0; i<tempEcdrRdg.length; i++) {
            // Readings are wrapped to ±pi here, but the head angles are passed through as given.
            tempEcdrRdg[i] = Math.IEEEremainder(tempEcdrRdg[i], 2*Math.PI);
        }
        double[] tempHD1RHD_BAL_ARCTAN = new double[max - min];
        System.arraycopy(hd1RHD_BAL_ARCTAN, min, tempHD1RHD_BAL_ARCTAN, 0, max - min);
        log("rdg,");
        PrintVector(tempEcdrRdg,logWriter);
        log("at,");
        PrintVector(tempHD1RHD_BAL_ARCTAN,logWriter);

        return CalcRegressionParameters(logWriter, tempEcdrRdg, tempHD1RHD_BAL_ARCTAN);
    }

    /**
     * This is an ordinary least squares fit Y = p[0] + p[1]*X. Y must be at least X.length long.
     * For example, X = {0,1,2} and Y = {1,3,5} give denominator 6, p[0] = 1 and p[1] = 2.
     */
    private static double[] CalcRegressionParameters(PrintWriter rm, double[] X, double[] Y) {
        double[] p = {0, 0};
        // Note that this algorithm is suboptimal in that it does not remove the mean offset
        // from the input data before summing.  This may cause a loss of precision for certain
        // input data.
        double sumX = 0,n;
        double sumXX = 0;
        double sumY = 0;
        double sumXY = 0;
        int i;

        n = X.length;
        //
        // accumulate sums used in the calculations of the 2 regression coefficients
        //
        for (i=0; i<X.length; i++) {
            sumX += X[i];
            sumY += Y[i];
            sumXY += X[i] * Y[i];
            sumXX += X[i] * X[i];
        }

        //////////////////////////////////////////
        // calculate the 2 regression coeficients /
        //////////////////////////////////////////

        // the denominator is the same for both coefficients
        double denominator = (n * sumXX - sumX * sumX);
        // check that the denominator is not zero
        if (Math.abs(denominator) < 1e-20) {
            // A denominator near zero means every X is equal or there are fewer than two samples.
            // The method then returns null.
            logln("ERROR,CalcRegressionParameters,zero denominator.");
            return null;
        }

        p[0] = (sumXX * sumY - sumX * sumXY) / denominator;
        p[1] = (n * sumXY - sumX * sumY) / denominator;

        return p;
    }


    /**
     * Print a vector of ints on one line.
     *
     *@param  v  the vector to print
     */
    static void PrintVector(int[] v, PrintWriter rm) {
        // Every element is followed by a comma, so the line ends in "," before the newline.
        for (int i=0; i<v.length; i++) {
            log(v[i]);
            log(",");
        }
        logln("");
    }


    /**
     * Print a vector of doubles on one line.
     *
     *@param  v  the vector to print
     */
    static void PrintVector(double[] v, PrintWriter rm) {
        for (int i=0; i<v.length; i++) {
            log(v[i]);
            log(",");
        }
        logln("");
    }


    /**
     * Preform a bubble sort.
     *
     *@param  v  vector to sort.
     */
    private static void BubbleSort(int[] v) {
        boolean done;
        // Passes repeat until one makes no swap. The arrays sorted here hold at most five
        // elements.
        do {
            done = true;
            for (int i=1; i<v.length; i++) {
                if (v[i-1] > v[i]) {
                    //
                    // swap v[i-1] and v[i]
                    //
                    int temp = v[i-1];
                    v[i-1] = v[i];
                    v[i] = temp;
                    done = false;
                }
            }
        }
        while (done == false);
    }


    /**
     * Normalize angle to +- PI radians.
     *
     *@param  a  angle in radians
     *@return    the normalized angle
     */
    private static double NormalizeAngle(double a) {
        // IEEEremainder subtracts the nearest multiple of 2pi, so b already lies in [-pi, pi]. The
        // checks below keep it there. For example, 4.0 becomes -2.2832.
        double b = Math.IEEEremainder(a, 2*Math.PI);
        if (b > Math.PI) {
            b -= 2*Math.PI;
        }
        else if (b < -Math.PI) {
            b += 2*Math.PI;
        }
        return b;
    }


    /**
     * This field is shared by all static methods. When it is null, every log helper does nothing.
     */
    static PrintWriter logWriter;

    private static void log(Date d) {
        if (logWriter != null) {
            logWriter.print(d);
        }
    }


    private static void log(String s) {
        if (logWriter != null) {
            logWriter.print(s);
        }
    }


    private static void logln(String s) {
        if (logWriter != null) {
            logWriter.println(s);
        }
    }


    private static void logln(int i) {
        if (logWriter != null) {
            logWriter.println(i);
        }
    }


    private static void log(double x) {
        if (logWriter != null) {
            logWriter.print(x);
        }
    }


    private static void logln(double x) {
        if (logWriter != null) {
            logWriter.println(x);
        }
    }
}
