/*
 * Layout that hosts one StatisticsView and feeds it from one of two sources. The source is either
 * StatisticsBean records (setRecords) or StockInfo lists (setStocks). Each setter clears the other
 * source, converts prices into X values, fills two Y series according to mode, and then calls the
 * chart's setData and setDetailData. setMode calls both setters; the one whose source is null
 * returns at once, so the last source set is rebuilt in the new mode. yValues gathers both series
 * so the chart's Y range covers them both.
 */
package com.sellalia.statistics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sellalia.common.bean.StockInfo;
import com.sellalia.statistics.bean.StatisticsBean;
import com.sellalia.utils.DebugLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/*
 * 不单纯是盈亏的view
 * */
public class StatisticsLinearLayout extends LinearLayout {
    private final static String TAG = StatisticsLinearLayout.class.getSimpleName();
    /**
     * Every value from both series, passed to setData as its range list.
     */
    private List<Double> yValues = new ArrayList<>();
    public List<Double> xValues = new ArrayList<>();

    /**
     * seriesValues holds the first series, filled by addValue, and seriesYValues the second,
     * filled by addDetailValue.
     */
    private List<Double> seriesValues = new ArrayList<>();
    private List<Double> seriesYValues = new ArrayList<>();

    /**
     * Scaled prices of stocks with stockType 0 and of all others, kept in input order.
     */
    private List<Double> firstTypeValues = new ArrayList<>();
    private List<Double> secondTypeValues = new ArrayList<>();
    private List<StatisticsBean> recordList;
    private List<StockInfo> stockList;
    public int mode = 0;

    private BaseStatisticsView chartView;

    public StatisticsLinearLayout(Context context) {
        super(context);
        initChart(context);
    }

    public StatisticsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart(context);
    }

    public StatisticsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart(context);
    }


    private void initChart(Context context) {
        chartView = new StatisticsView(context);
        addView(chartView);
    }

    /**
     * 设置统计数据
     *
     * @param records
     */
    public void setRecords(List<StatisticsBean> records) {
        // A null list is ignored. Any exception is printed and ends the loop, and the lists keep
        // what was added before it.
        if (records == null)
            return;
        try {
            stockList = null;
            recordList = records;
            yValues.clear();
            xValues.clear();

            seriesValues.clear();
            seriesYValues.clear();
            for (StatisticsBean record : records) {
                BigDecimal b1 = new BigDecimal(record.price);
                double pow = Math.pow(10, 4);

                BigDecimal b2 = new BigDecimal(pow);
                // Divides the price by 10^4, rounding half up at 4 places, so 123456 becomes
                // 12.3456.
                BigDecimal divide = b1.divide(b2, 4, BigDecimal.ROUND_HALF_UP);
                xValues.add(divide.doubleValue());
                // Each record adds one value to each series.
                addBeanValue(record, mode);
                addBeanDetail(record, mode);
            }

            DebugLog.logInfo(TAG, "xListValue = " + xValues.toString());
            DebugLog.logInfo(TAG, "yListValue = " + yValues.toString());
            if (yValues.size() > 0 && xValues.size() > 0) {
                // setData sorts xValues and yValues in place.
                chartView.setData(xValues, yValues, mode);
            }
            if (seriesValues.size() > 0 && seriesValues.size() > 0 && xValues.size() > 0) {
                chartView.setDetailData(seriesValues, seriesYValues, xValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setMode(int mode) {
        this.mode = mode;
        setStocks(this.stockList);
        setRecords(this.recordList);
    }

    /**
     * 设置相对最新价格的统计数据
     *
     * @param stocks
     */
    public void setStocks(List<StockInfo> stocks) {
        if (stocks == null)
            return;
        try {
            stockList = stocks;
            recordList = null;
            yValues.clear();
            xValues.clear();

            seriesValues.clear();
            seriesYValues.clear();

            firstTypeValues.clear();
            secondTypeValues.clear();

            for (StockInfo stock : stocks) {

                double last = 0;
                try {
                    BigDecimal b1 = new BigDecimal(stock.zxj);
                    // Scales the price by 10^priceTimes, so zxj 12345 with priceTimes 2 gives
                    // 123.45. On failure last stays 0 and is still added.
                    BigDecimal divide = b1.divide(new BigDecimal(Math.pow(10, stock.priceTimes)), stock.priceTimes, BigDecimal.ROUND_HALF_UP);
                    last = divide.doubleValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (stock.stockType == 0)
                    firstTypeValues.add(last);
                else
                    secondTypeValues.add(last);
            }
            // The X axis takes the larger type group, and a tie picks type 0.
            if (firstTypeValues.size() >= secondTypeValues.size())
                xValues.addAll(firstTypeValues);
            else
                xValues.addAll(secondTypeValues);
            int i = 0;
            int j = 0;
            // i and j walk xValues separately for each type, pairing each stock with the X value
            // at its position within its own group. xValues has the size of the larger group, so
            // both counters stay in range.
            for (StockInfo stock : stocks) {
                if (stock.stockType == 0) {
                    addStockValue(stock,xValues.get(i), mode);
                    i++;
                }
                else {
                    addStockDetail(stock, xValues.get(j), mode);
                    j++;
                }
            }

            DebugLog.logInfo(TAG, "xListValue = " + xValues.toString());
            DebugLog.logInfo(TAG, "yListValue = " + yValues.toString());
            if (yValues.size() > 0 && xValues.size() > 0) {
                chartView.setData(xValues, yValues, mode);
            }
            if (seriesValues.size() > 0 && seriesValues.size() > 0 && xValues.size() > 0) {
                chartView.setDetailData(seriesValues, seriesYValues, xValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加统计数据
     */
    private void addBeanValue(StatisticsBean bean, int mode) {
        // Mode numbers follow the tab order. Mode 5 multiplies by 100.
        if (mode == 0) {
            addValue(bean.upCount);
        } else if (mode == 1) {
            addValue(bean.amount);
        } else if (mode == 2) {
            addValue(bean.limitUpCount);
        } else if (mode == 3) {
            addValue(bean.sealedUpCount);
        } else if (mode == 4) {
            addValue(bean.strongCount);
        } else if (mode == 5) {
            addValue(bean.firstImpliedVolatility * 100);
        } else if (mode == 6) {
            addValue(bean.firstMaxPain);
        }
    }

    /**
     * Fills the first series from a type-0 stock. Mode 6 sums holdings at the X value paired with
     * that stock.
     */
    private void addStockValue(StockInfo stock, double xValue, int mode) {
        if (mode == 0) {
            addValue(stock.volume / stock.VOLUNIT);
        } else if (mode == 1) {
            addValue(stock.amount / 100.0f);
        } else if (mode == 2) {
            addValue(calcDifference(stock.buyvolume, stock.sellvolume, stock.VOLUNIT));
        } else if (mode == 3) {
            addValue(stock.cc / stock.VOLUNIT);
        } else if (mode == 4) {
            addValue((stock.cc / stock.VOLUNIT) - (stock.zrcc / stock.VOLUNIT));
        } else if (mode == 5) {
            addValue(stock.yb / 100.0f);
        }else if (mode == 6) {
            double sum = sumHoldings(stock.stockType, xValue);
            addValue(sum);
        }

    }

    private void addDetailValue(double value) {
        seriesYValues.add(value);
        yValues.add(value);
    }

    private void addBeanDetail(StatisticsBean bean, int mode) {
        if (mode == 0) {
            addDetailValue(bean.downCount);
        } else if (mode == 1) {
            addDetailValue(bean.volume);
        } else if (mode == 2) {
            addDetailValue(bean.limitDownCount);
        } else if (mode == 3) {
            addDetailValue(bean.sealedDownCount);
        } else if (mode == 4) {
            addDetailValue(bean.weakCount);
        } else if (mode == 5) {
            addDetailValue(bean.secondImpliedVolatility * 100);
        } else if (mode == 6) {
            addDetailValue(bean.secondMaxPain);
        }
    }

    /**
     * Mirrors addStockValue for stocks that are not type 0, writing to the second series.
     */
    private void addStockDetail(StockInfo td, double value, int mode) {
        if (mode == 0) {
            addDetailValue(td.volume / td.VOLUNIT);
        } else if (mode == 1) {
            addDetailValue(td.amount / 100.0f);
        } else if (mode == 2) {
            addDetailValue(calcDifference(td.buyvolume, td.sellvolume, td.VOLUNIT));
        } else if (mode == 3) {
            addDetailValue(td.cc / td.VOLUNIT);
        } else if (mode == 4) {
            addDetailValue((td.cc / td.VOLUNIT) - (td.zrcc / td.VOLUNIT));
        } else if (mode == 5) {
            addDetailValue(td.yb / 100.0f);
        }else if (mode == 6) {
            double sum = sumHoldings(td.stockType, value);
            addDetailValue(sum);
        }
    }

    private void addValue(double value) {
        seriesValues.add(value);
        yValues.add(value);
    }

    /**
     * Sums buy minus sell. Each long is divided by VOLUNIT as whole numbers before it is added, so
     * 250 with unit 100 counts as 2. A null array counts as 0, and a VOLUNIT of zero throws
     * ArithmeticException.
     */
    private double calcDifference(long[] buy, long[] sell, Short VOLUNIT) {


        double buyNum = 0;
        if (buy != null)
            for (long num : buy) {
                double i = num / VOLUNIT.shortValue();
                buyNum += i;
            }

        double num = 0;
        if (sell != null)
            for (long sellNum : sell) {
                double i = sellNum / VOLUNIT.shortValue();
                num += i;
            }
        return buyNum - num;
    }


    /**
     * 按给定的 X 值计算各类型持仓的合计值
     *
     * @param stockType 类型，为 0 时返回类型 0 的合计，否则返回其他类型的合计
     * @param xValue    X 的值
     * @return 合计值
     */
    private double sumHoldings(int stockType, double xValue) {
        // Type 0 adds max(x - price, 0) * cc over type-0 stocks, and other types add max(price -
        // x, 0) * cc. Example: at x 10, a type-0 price of 8 with cc 5 adds 10, and a type-1 price
        // of 12 with cc 3 adds 6. It reads stockList, which setStocks assigns before this runs.
        double sumCPos = 0, sumPPos = 0;
        for (StockInfo info : stockList) {
            double zxj = info.zxj;
            double v = Math.pow(10, info.priceTimes);
            if (info.stockType == 0) {

                sumCPos += Math.max(xValue - (zxj / v), 0) * info.cc;

            } else {
                sumPPos += Math.max((zxj / v) - xValue, 0) * info.cc;

            }
        }
        return stockType == 0 ? sumCPos : sumPPos;
    }


}
