/*
 * Shows a list of orders as cards in a RecyclerView, one card per OrderEntity with its repair
 * total, category labels, creation time and address. setOrderEntities replaces the whole list and
 * redraws every row. Until it is called, getItemCount reports zero, so onBindViewHolder is not
 * reached with a null list. Tapping a card opens MyOrderDetailActivity for that order's id.
 */
package cn.com.belvetor.engineer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belvetor.engineer.R;
import cn.com.belvetor.engineer.model.OrderEntity;
import cn.com.belvetor.engineer.model.RepairEntity;
import cn.com.belvetor.engineer.ui.order.MyOrderDetailActivity;
import cn.com.belvetor.engineer.utils.TimeHelper;

import java.util.List;

public class MyOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held by reference and not copied, so later edits to the passed list show only after another
     * setOrderEntities or a notify call.
     */
    private List<OrderEntity> orderEntities;

    public MyOrderAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the backing list and redraws all rows. Passing null empties the view, because
     * getItemCount maps null to zero.
     */
    public void setOrderEntities(List<OrderEntity> orderEntities) {
        this.orderEntities = orderEntities;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so RecyclerView attaches the row itself. The parent is
        // still passed so the row's layout params are resolved against it.
        return new OrderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_my_order, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOrderView(holder, position);
    }

    /**
     * The cast holds because onCreateViewHolder only ever builds OrderViewHolder.
     */
    private void bindOrderView(RecyclerView.ViewHolder viewHolder, int position) {
        final OrderEntity order = orderEntities.get(position);
        OrderViewHolder holder = (OrderViewHolder) viewHolder;

        // The total is split on its dot, e.g. "128.50" shows "128." and "50". A total without
        // one, such as "128,50" where the locale writes a decimal comma, shows whole.
        String totalPrice = RepairEntity.getRepairTotalPrice(order.getRepairItems());
        if (!TextUtils.isEmpty(totalPrice)) {
            String[] prices = totalPrice.split("\\.");
            if (prices.length == 2) {
                holder.text_price_integer.setText(String.format("%s.", prices[0]));
                holder.text_price_decimal.setText(prices[1]);
            } else {
                holder.text_price_integer.setText(totalPrice);
                holder.text_price_decimal.setText("");
            }
            holder.ll_price.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the price block's space, so the rest of the row
            // does not shift when there is no total.
            holder.ll_price.setVisibility(View.INVISIBLE);
        }
        // The card title uses only the first repair item's category, while the detail line below
        // lists every item's category.
        holder.text_name.setText(order.getRepairItems().get(0).getCategoryLabel());
        holder.text_detail.setText(getRepairDetail(order.getRepairItems()));
        // The creation time is converted by TimeHelper.parseIOSDateTime and then placed into the
        // prompt_order_time template.
        holder.text_time.setText(String.format(holder.text_time.getContext().getResources()
                .getString(R.string.prompt_order_time), TimeHelper.parseIOSDateTime(order.getCreateTime())));
        holder.text_address.setText(String.format(context.getResources()
                .getString(R.string.prompt_order_address), order.getAddress()));
        // A new listener is set on every bind, so a recycled card opens the order it currently
        // shows, captured through the final local order.
        holder.list_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyOrderDetailActivity.launch(view.getContext(), order.getOrderId());
            }
        });
    }

    /**
     * Joins category labels with "+". For example, labels A, B and C give "A+B+C": the loop
     * appends "+" after each label and deleteCharAt drops the last one. A null or empty list
     * returns "" without touching the builder, so deleteCharAt never runs on an empty builder.
     */
    private String getRepairDetail(List<RepairEntity> repairItems) {
        String str = "";
        if (repairItems != null && repairItems.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < repairItems.size(); i++) {
                stringBuilder.append(repairItems.get(i).getCategoryLabel()).append("+");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            str = stringBuilder.toString();
        }
        return str;
    }

    @Override
    public int getItemCount() {
        return orderEntities == null ? 0 : orderEntities.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView text_name;
        public TextView text_detail;
        public TextView text_address;
        public TextView text_time;
        public TextView text_price_integer;
        public TextView text_price_decimal;
        public View ll_price;
        public CardView list_item;

        public OrderViewHolder(View itemView) {
            super(itemView);
            list_item = (CardView) itemView.findViewById(R.id.list_item);
            ll_price = itemView.findViewById(R.id.ll_price);
            text_price_integer = (TextView) itemView.findViewById(R.id.text_price_integer);
            text_price_decimal = (TextView) itemView.findViewById(R.id.text_price_decimal);
            text_name = (TextView) itemView.findViewById(R.id.text_name);
            text_detail = (TextView) itemView.findViewById(R.id.text_detail);
            text_time = (TextView) itemView.findViewById(R.id.text_time);
            text_address = (TextView) itemView.findViewById(R.id.text_address);
        }
    }
}
