/*
 * Renders one row per cart group from mList: a promotion or coupon banner above a nested swipeable
 * product list for that group. For each row, getView reads the group's promotionCart JSON, or
 * couponFlag when there is no promotion. It tallies the nested cartList against the promotion
 * threshold, sets the banner texts and writes zongji, lack, isManZeng or saveMoney back into the
 * group bean. The most common promotion aliases go through calMoney. After each bind the whole
 * list is handed to callback.calForPriceAndNum, and taps on the banner button or swipe menu items
 * are forwarded to the callback. creatorBsc reads type, so addList must have supplied a non-null
 * type before rows with swipe menus are built.
 */
package com.cyvolin.yalong.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolin.yalong.R;
import com.cyvolin.yalong.bean.BuyCartBean;
import com.cyvolin.yalong.utils.Callback;
import com.cyvolin.yalong.utils.SwipeMenu;
import com.cyvolin.yalong.utils.SwipeMenuCreator;
import com.cyvolin.yalong.utils.SwipeMenuItem;
import com.cyvolin.yalong.utils.SwipeMenuListView;
import com.cyvolin.yalong.utils.TwoZero;
import com.cyvolin.yalong.utils.UiUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Outer adapter whose positions index mList; each position is also passed to callbacks as the
 * group's row number.
 */
public class CartPromotionAdapter extends BaseAdapter {
    Context context;
    private Callback callback;
    /**
     * Held by reference from the constructor or addList, and getView and calMoney mutate the beans
     * in it, so the caller's list sees the computed fields.
     */
    private List<BuyCartBean> mList;
    private LayoutInflater mInflater;
    /**
     * Set only by addList; creatorBsc compares it with "oversea" to choose the first swipe
     * button's title.
     */
    private String type;

    public CartPromotionAdapter(Context context, List<BuyCartBean> buycartBean, Callback callback) {
        this.context = context;
        this.callback = callback;
        mList = buycartBean;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps in a new list and type without refreshing the view; the caller has to trigger the
     * redraw itself.
     */
    public void addList(List<BuyCartBean> buycartBean, String type) {
        mList = buycartBean;
        this.type = type;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int cartId, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cart_promotion_item, null);
            holder.cart_promotion_pro = (SwipeMenuListView) convertView.findViewById(R.id.cart_promotion_pro);
            holder.promotion_tag = (TextView) convertView.findViewById(R.id.promotion_tag);
            holder.go_promotion = (TextView) convertView.findViewById(R.id.go_promotion);
            holder.promotion_title = (TextView) convertView.findViewById(R.id.promotion_title);
            holder.promotion_money = (TextView) convertView.findViewById(R.id.promotion_money);
            holder.promotion_box = (RelativeLayout) convertView.findViewById(R.id.promotion_box);
            holder.line = (LinearLayout) convertView.findViewById(R.id.line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset on every bind so a recycled row never keeps the divider visible.
        holder.line.setVisibility(View.GONE);

        holder.cart_promotion_pro.setMenuCreator(creatorBsc);
        // The nested list gets an explicit height computed from its items, since it is laid out
        // inside another list row.
        setListViewHeightBasedOnChildren(holder.cart_promotion_pro, mList.get(cartId).cartList, mList.get(cartId).promotionCart);

        // A group without promotionCart falls through to the coupon-only banner at the bottom.
        if (mList.get(cartId).promotionCart != null) {
            holder.promotion_box.setVisibility(View.VISIBLE);
            // These three aliases are handled inline here; every other alias, including unknown
            // ones, is passed to calMoney.
            if (mList.get(cartId).promotionCart.optString("saleAlias").equals("SLMS") || mList.get(cartId).promotionCart.optString("saleAlias").equals("JEMS") || mList.get(cartId).promotionCart.optString("saleAlias").equals("WHD")) {
                if (mList.get(cartId).promotionCart.optString("saleAlias").equals("WHD")) {
                    // For WHD the banner shows only a coupon prompt, and the whole box is hidden
                    // when couponFlag is not 1.
                    if (mList.get(cartId).couponFlag == 1) {
                        holder.promotion_tag.setVisibility(View.GONE);
                        holder.promotion_title.setVisibility(View.GONE);
                        holder.promotion_money.setText("當前有優惠券可領取");
                        holder.go_promotion.setText("去領券");
                    } else {
                        holder.promotion_box.setVisibility(View.GONE);
                    }
                } else {
                    holder.promotion_tag.setVisibility(View.VISIBLE);
                    holder.promotion_title.setVisibility(View.VISIBLE);
                    holder.promotion_tag.setText(mList.get(cartId).promotionCart.optString("saleTagName"));
                    holder.promotion_title.setText(mList.get(cartId).promotionCart.optString("tagName"));
                    if (mList.get(cartId).promotionCart.optString("saleAlias").equals("SLMS")) {
                        // Two tallies are kept. count and price cover only selected non-gift items
                        // and drive the banner; countCouDan and priceCouDan cover all non-gift
                        // items and drive zongji and lack. Gift items (giftFlag 1) only add to
                        // hasSelNum.
                        int count = 0;
                        double price = 0.00;
                        int countCouDan = 0;
                        double priceCouDan = 0.00;
                        boolean hasSel = false;
                        int hasSelNum = 0;
                        int saleNumber = mList.get(cartId).promotionCart.optInt("saleNumber");
                        for (int i = 0; i < mList.get(cartId).cartList.size(); i++) {
                            if (mList.get(cartId).cartList.get(i).isSeled && !(mList.get(cartId).cartList.get(i).giftFlag == 1)) {
                                count += mList.get(cartId).cartList.get(i).proQuantity;
                                double proPrice = mList.get(cartId).cartList.get(i).proPrice;
                                price += proPrice * mList.get(cartId).cartList.get(i).proQuantity;
                            }
                            if (mList.get(cartId).cartList.get(i).giftFlag == 1) {
                                hasSel = true;
                                hasSelNum += mList.get(cartId).cartList.get(i).proQuantity;
                            } else {
                                countCouDan += mList.get(cartId).cartList.get(i).proQuantity;
                                double proPrice = mList.get(cartId).cartList.get(i).proPrice;
                                priceCouDan += proPrice * mList.get(cartId).cartList.get(i).proQuantity;
                            }
                        }
                        BuyCartBean bean = mList.get(cartId);
                        bean.zongji = new TwoZero(priceCouDan).SaveTwoZero();
                        // SLMS measures the threshold in items. Example: saleNumber 3, a selected
                        // item with quantity 2, an unselected one with quantity 1 and a gift with
                        // quantity 1 give count 2, so the banner shows the shortfall of 1 item,
                        // while countCouDan 3 makes lack "0件".
                        if (count >= saleNumber) {
                            if (hasSel) {
                                // discount1 serves as the gift quantity limit here; exceeding it
                                // switches to the over-limit text while the button still shows the
                                // chosen-gift label.
                                if (hasSelNum > mList.get(cartId).promotionCart.optDouble("discount1")) {
                                    holder.promotion_money.setText("贈品數量超出");
                                } else {
                                    holder.promotion_money.setText("已選贈品");
                                }

                                holder.go_promotion.setText("已選贈品");
                            } else {
                                holder.promotion_money.setText("可選贈品");

                                holder.go_promotion.setText("挑選贈品");
                            }
                            // isManZeng records whether the selected items meet the threshold; the
                            // rest of the cart reads it from the bean.
                            bean.isManZeng = true;

                        } else {
                            holder.promotion_money.setText("還差" + (saleNumber - count) + "件");

                            holder.go_promotion.setText("去湊單");
                            bean.isManZeng = false;

                        }
                        // lack counts all non-gift items, selected or not, so it can be "0件" while
                        // the banner still reports a shortfall.
                        if (countCouDan < saleNumber) {
                            bean.lack = (saleNumber - countCouDan) + "件";
                        } else {
                            bean.lack = "0件";
                        }
                        // The bean was already mutated in place; the set call stores the same
                        // object back.
                        mList.set(cartId, bean);

                    } else if (mList.get(cartId).promotionCart.optString("saleAlias").equals("JEMS")) {
                        // JEMS uses the same tallies as SLMS, but the threshold below is compared
                        // against the money total instead of the item count.
                        int count = 0;
                        double price = 0.00;
                        int countCouDan = 0;
                        double priceCouDan = 0.00;
                        boolean hasSel = false;
                        int hasSelNum = 0;
                        int saleNumber = mList.get(cartId).promotionCart.optInt("saleNumber");

                        for (int i = 0; i < mList.get(cartId).cartList.size(); i++) {
                            if (mList.get(cartId).cartList.get(i).isSeled && !(mList.get(cartId).cartList.get(i).giftFlag == 1)) {
                                count += mList.get(cartId).cartList.get(i).proQuantity;
                                double proPrice = mList.get(cartId).cartList.get(i).proPrice;
                                price += proPrice * mList.get(cartId).cartList.get(i).proQuantity;
                            }
                            if (mList.get(cartId).cartList.get(i).giftFlag == 1) {
                                hasSel = true;
                                hasSelNum += mList.get(cartId).cartList.get(i).proQuantity;
                            } else {
                                countCouDan += mList.get(cartId).cartList.get(i).proQuantity;
                                double proPrice = mList.get(cartId).cartList.get(i).proPrice;
                                priceCouDan += proPrice * mList.get(cartId).cartList.get(i).proQuantity;
                            }
                        }
                        BuyCartBean bean = mList.get(cartId);
                        bean.zongji = new TwoZero(priceCouDan).SaveTwoZero();
                        // saleNumber is read as an int but compared with a double money total.
                        if (price >= saleNumber) {
                            if (hasSel) {
                                if (hasSelNum > mList.get(cartId).promotionCart.optDouble("discount1")) {
                                    holder.promotion_money.setText("贈品數量超出");
                                } else {
                                    holder.promotion_money.setText("已選贈品");
                                }
                                holder.go_promotion.setText("已選贈品");
                            } else {
                                holder.promotion_money.setText("可選贈品");

                                holder.go_promotion.setText("挑選贈品");
                            }
                            bean.isManZeng = true;

                        } else {

                            holder.go_promotion.setText("去湊單");
                            // Shortfall in money, e.g. saleNumber 200 and price 150.5 pass 49.5 to
                            // TwoZero for display.
                            TwoZero twoo = new TwoZero(saleNumber - price);
                            holder.promotion_money.setText("還差" + twoo.SaveTwoZero() + "元");
                            bean.isManZeng = false;

                        }
                        if (priceCouDan < saleNumber) {
                            // lack is the difference rounded to cents, e.g. 300 - 245.5 gives
                            // "54.5元".
                            bean.lack = Math.round((saleNumber - priceCouDan) * 100) / 100.0 + "元";
                        } else {
                            bean.lack = "0元";
                        }
                        mList.set(cartId, bean);
                    }
                }
            } else {
                // Remaining aliases always show tag and title; calMoney supplies the progress text
                // and also sets the button label.
                holder.promotion_tag.setVisibility(View.VISIBLE);
                holder.promotion_title.setVisibility(View.VISIBLE);
                holder.promotion_tag.setText(mList.get(cartId).promotionCart.optString("saleTagName"));
                holder.promotion_title.setText(mList.get(cartId).promotionCart.optString("tagName"));
                holder.promotion_money.setText(calMoney(mList.get(cartId).promotionCart.optString("saleAlias"), mList.get(cartId).cartList, mList.get(cartId).promotionCart.optInt("saleNumber"), mList.get(cartId).promotionCart.optDouble("discount1"), cartId, holder.go_promotion));
            }
        } else {
            // With no promotion, the banner exists only as a coupon prompt when couponFlag is 1.
            if (mList.get(cartId).couponFlag == 1) {
                holder.promotion_box.setVisibility(View.VISIBLE);
                holder.promotion_tag.setVisibility(View.GONE);
                holder.promotion_title.setVisibility(View.GONE);
                holder.promotion_money.setText("當前有優惠券可領取");
                holder.go_promotion.setText("去領券");
            } else {
                holder.promotion_box.setVisibility(View.GONE);
            }
        }
        // Runs on every bind, after this row's bean has been updated, and passes the whole list
        // rather than just this row.
        callback.calForPriceAndNum(mList);
        // The label is captured at bind time, so the click reports whichever text the branches
        // above left on the button.
        final String text = (String) holder.go_promotion.getText();
        holder.go_promotion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback receives the row index and the visible label, so it can choose an
                // action from the text alone.
                callback.goPromotion(cartId, text);
            }
        });

        holder.cart_promotion_pro.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(View view, int position, SwipeMenu menu,
                                        int index) {

                // index is the tapped swipe button: 0 for the switch item and 1 for delete,
                // following the order creatorBsc adds them.
                view.setTag(R.id.tag_cartId, index);// 设置购物车ID
                view.setTag(R.id.tag_cartPositionParent, cartId);// 设置外列表序号
                view.setTag(R.id.tag_cartPosition, position);// 设置产品位置--列表
                // All three tags must be set before this call, since only the view is passed
                // along.
                callback.cartLeftBox(view);
            }
        });

        // A fresh inner adapter is built on every bind and is given the row index and
        // promotionCart alongside the products.
        CartListAdapter adapter = new CartListAdapter(context, callback);
        adapter.addList(mList.get(cartId).cartList, cartId, mList.get(cartId).promotionCart);
        holder.cart_promotion_pro.setAdapter(adapter);
        return convertView;
    }

    /**
     * Sums fixed dip heights per product: 106 by default and 142 when the item has promotion tags.
     * Gift items override this with 106 when there is no promotion and 142 when there is one.
     * Example: in a promotion group with one tagged item and one gift, 142 + 142 - 1 = 283 dip is
     * converted with UiUtils.dipToPx. The parameter mList shadows the field.
     */
    public void setListViewHeightBasedOnChildren(SwipeMenuListView listView, List<BuyCartBean> mList, JSONObject promotionCart) {
        int totalHeight = 0;
        for (int i = 0; i < mList.size(); i++) {
            int height = 106;
            if (mList.get(i).promotionTags.length() >= 1) {
                height = 142;
            }
            if (promotionCart == null) {
                if (mList.get(i).giftFlag == 1) {
                    height = 106;
                }
            } else {
                if (mList.get(i).giftFlag == 1) {
                    height = 142;
                }
            }
            totalHeight += height;
        }
        // The final height is one dip less than the sum of the items; an empty list gives -1.
        totalHeight = totalHeight - 1;
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = UiUtils.dipToPx(context, totalHeight);
        listView.setLayoutParams(params);
    }

    /**
     * Builds listNew from the selected items, gifts included, and sorts it by unit price
     * descending. count and price total those selected items; countCouDan and priceCouDan total
     * every item with no gift filter. The alias then chooses the rule that fills the returned text
     * and the bean's saveMoney and lack, and sets the button label from isFull. An unknown alias
     * matches no case, so the empty string is returned, only zongji is updated and the button gets
     * the not-reached label.
     */
    private String calMoney(String saleAlias, List<BuyCartBean> list, int saleNumber, double discount, int position, TextView go_promotion) {
        List<BuyCartBean> listNew = new ArrayList<BuyCartBean>();
        boolean isFull = false;


        int countCouDan = 0;
        double priceCouDan = 0.00;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSeled) {
                BuyCartBean bean = list.get(i);
                listNew.add(bean);
            }
            countCouDan += list.get(i).proQuantity;
            double proPrice = list.get(i).proPrice;
            priceCouDan += proPrice * list.get(i).proQuantity;
        }
        String hasSaveMoney = "";
        Collections.sort(listNew, new Comparator<BuyCartBean>() {
            @Override
            public int compare(BuyCartBean item1, BuyCartBean item2) {

                // Sorts the selected items by unit price, highest first. For example, item1 at
                // 12.50 and item2 at 9.99 gives a negative result, so item1 comes first.
                return Double.compare(item2.proPrice, item1.proPrice);
            }

        });
        int count = 0;
        double price = 0.00;
        double minPrice = 0.00;
        BigDecimal afterDiscountMoney = BigDecimal.ZERO;

        for (int i = 0; i < listNew.size(); i++) {
            count += listNew.get(i).proQuantity;
            double proPrice = listNew.get(i).proPrice;
            price += proPrice * listNew.get(i).proQuantity;
            if (saleAlias.equals("MSLDZ") || saleAlias.equals("MJEDZ")) {
                // Saving per unit is price times (10 - discount) / 10, rounded up to cents.
                // Example: 19.99 with discount 8.5 gives 2.9985, rounded up to 3.00; quantity 2
                // then adds 6.00.
                BigDecimal singleMoney = BigDecimal.valueOf(listNew.get(i).proPrice * (10.0 - discount) / 10).setScale(2, BigDecimal.ROUND_UP);
                BigDecimal num = new BigDecimal(listNew.get(i).proQuantity);

                afterDiscountMoney = afterDiscountMoney.add(singleMoney.multiply(num));
            }
        }
        if (listNew.size() > 0) {
            // The list is sorted highest first, so the last entry holds the cheapest selected unit
            // price; with nothing selected it stays 0.
            minPrice = listNew.get(listNew.size() - 1).proPrice;
        }
        BuyCartBean newBean = mList.get(position);
        newBean.zongji = new TwoZero(priceCouDan).SaveTwoZero();
        switch (saleAlias) {
            // MJEDZ uses a money threshold on the selected total and reports the summed per-unit
            // savings once it is reached.
            case "MJEDZ":
                if (price >= saleNumber) {
                    hasSaveMoney = "已減" + afterDiscountMoney + "元";
                    newBean.saveMoney = afterDiscountMoney.doubleValue();
                    isFull = true;
                } else {
                    TwoZero two = new TwoZero(saleNumber - price);
                    hasSaveMoney = "還差" + two.SaveTwoZero() + "元";
                    newBean.saveMoney = 0;
                    isFull = false;
                }
                if (priceCouDan < saleNumber) {
                    newBean.lack = Math.round((saleNumber - priceCouDan) * 100) / 100.0 + "元";
                } else {
                    newBean.lack = "0元";
                }
                break;
            // NJNZK uses an item-count threshold and reports the flat discount as the saving.
            case "NJNZK":
                if (count >= saleNumber) {
                    TwoZero two = new TwoZero(discount);
                    hasSaveMoney = "已減" + two.SaveTwoZero() + "元";
                    newBean.saveMoney = discount;
                    isFull = true;
                } else {
                    hasSaveMoney = "還差" + (saleNumber - count) + "件";
                    newBean.saveMoney = 0;
                    isFull = false;
                }
                if (countCouDan < saleNumber) {
                    newBean.lack = (saleNumber - countCouDan) + "件";
                } else {
                    newBean.lack = "0件";
                }
                break;
            // MSLDZ uses an item-count threshold with the same per-unit savings as MJEDZ.
            case "MSLDZ":
                if (count >= saleNumber) {
                    hasSaveMoney = "已減" + afterDiscountMoney + "元";
                    newBean.saveMoney = afterDiscountMoney.doubleValue();
                    isFull = true;
                } else {
                    hasSaveMoney = "還差" + (saleNumber - count) + "件";
                    newBean.saveMoney = 0;
                    isFull = false;
                }
                if (countCouDan < saleNumber) {
                    newBean.lack = (saleNumber - countCouDan) + "件";
                } else {
                    newBean.lack = "0件";
                }
                break;
            // MNSN saves discount times the cheapest selected unit price, e.g. discount 1 and
            // minPrice 9.99 give 9.99.
            case "MNSN":
                if (count >= saleNumber) {
                    TwoZero two = new TwoZero(discount * minPrice);
                    hasSaveMoney = "已減" + two.SaveTwoZero() + "元";
                    newBean.saveMoney = discount * minPrice;
                    isFull = true;
                } else {
                    hasSaveMoney = "還差" + (saleNumber - count) + "件";
                    newBean.saveMoney = 0;
                    isFull = false;
                }
                if (countCouDan < saleNumber) {
                    newBean.lack = (saleNumber - countCouDan) + "件";
                } else {
                    newBean.lack = "0件";
                }
                break;
            // NJNY takes discountTime * saleNumber of the most expensive selected units and saves
            // their list price minus discountTime * discount. Example: saleNumber 3, discount 50,
            // items 30 x2 and 20 x2 give count 4, discountTime 1 and newBuynum 3. The first item
            // adds 60 with proNumOld 2, and the second crosses 3 and adds 20 * (3 - 2), so
            // moneyOld is 80 and the saving is 30.
            case "NJNY":

                if (count >= saleNumber) {
                    // Integer division, so leftover units below a full group earn nothing.
                    int discountTime = count / saleNumber;

                    double moneyOld = 0;
                    int newBuynum = discountTime * saleNumber;
                    int proNumOld = 0;
                    int proNumNew = 0;
                    for (int i = 0; i < listNew.size(); i++) {
                        proNumNew += listNew.get(i).proQuantity;
                        // Only the units still needed from this item, newBuynum - proNumOld, are
                        // charged before the loop stops.
                        if (proNumNew >= newBuynum) {
                            moneyOld += listNew.get(i).proPrice * (discountTime * saleNumber - proNumOld);
                            break;
                        } else {
                            double proPrice1=listNew.get(i).proPrice;
                            moneyOld += proPrice1 * listNew.get(i).proQuantity;
                            proNumOld += listNew.get(i).proQuantity;
                        }
                    }
                    TwoZero twoo = new TwoZero(moneyOld - discountTime * discount);
                    hasSaveMoney = "已減" + twoo.SaveTwoZero() + "元";

                    newBean.saveMoney = (moneyOld - discountTime * discount);
                    isFull = true;
                } else {
                    hasSaveMoney = "還差" + (saleNumber - count) + "件";
                    newBean.saveMoney = 0;
                    isFull = false;
                }
                if (countCouDan < saleNumber) {
                    newBean.lack = (saleNumber - countCouDan) + "件";
                } else {
                    newBean.lack = "0件";
                }
                break;
            // JEMJM uses a money threshold and reports the flat discount as the saving.
            case "JEMJM":
                if (price >= saleNumber) {
                    TwoZero two = new TwoZero(discount);
                    hasSaveMoney = "已減" + two.SaveTwoZero() + "元";
                    newBean.saveMoney = discount;
                    isFull = true;
                } else {
                    TwoZero two = new TwoZero(saleNumber - price);
                    hasSaveMoney = "還差" + two.SaveTwoZero() + "元";
                    newBean.saveMoney = 0;
                    isFull = false;
                }
                if (priceCouDan < saleNumber) {
                    newBean.lack = Math.round((saleNumber - priceCouDan) * 100) / 100.0 + "元";
                } else {
                    newBean.lack = "0元";
                }
                break;
        }
        // newBean is the same object already in mList; the set call keeps the write-back explicit.
        mList.set(position, newBean);
        // isFull is true only in a matched case whose threshold was reached.
        if (isFull) {
            go_promotion.setText("再逛逛");
        } else {
            go_promotion.setText("去湊單");
        }
        return hasSaveMoney;
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private SwipeMenuListView cart_promotion_pro;
        private TextView promotion_tag;
        private TextView go_promotion;
        private TextView promotion_title;
        private TextView promotion_money;
        private RelativeLayout promotion_box;
        public LinearLayout line;
    }

    /**
     * Each product row gets two 63 dip buttons: first a grey switch item whose title depends on
     * type, then a red delete item with an icon. This order fixes the index seen by the menu click
     * listener, and type must be non-null when it runs.
     */
    SwipeMenuCreator creatorBsc = new SwipeMenuCreator() {

        @SuppressLint("NewApi")
        public void create(SwipeMenu menu) {
            String text = "";
            if (type.equals("oversea")) {
                text = "門店自提";
            } else {
                text = "国内直邮";
            }
            SwipeMenuItem openItem = new SwipeMenuItem(context);
            openItem.setBackground(new ColorDrawable(Color.rgb(0xCA,
                    0xCA, 0xCA)));
            openItem.setWidth(UiUtils.dipToPx(context, 63));
            // The title is split over two lines by the embedded line break.
            openItem.setTitle("切換爲\r\n" + text);
            openItem.setTitleSize(12);
            openItem.setTitleColor(Color.WHITE);

            menu.addMenuItem(openItem);

            SwipeMenuItem deleteItem = new SwipeMenuItem(context);
            deleteItem
                    .setBackground(new ColorDrawable(Color.rgb(227, 20, 54)));
            deleteItem.setWidth(UiUtils.dipToPx(context, 63));
            deleteItem.setIcon(R.drawable.lajitong);
            menu.addMenuItem(deleteItem);
        }
    };
}
