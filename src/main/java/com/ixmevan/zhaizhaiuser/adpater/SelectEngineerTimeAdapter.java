/*
 * Drives a grid of time-slot checkboxes, one per string in a resources array, for one engineer on
 * one day. The shared list of ServiceTimeBean entries holds all slot state. getView ticks a cell
 * when an entry matches its day and slot. A click reserves four consecutive slots by appending
 * four entries that share the first slot as checkTime, and the confirm dialog removes such a block
 * again. After each change the visible cells are ticked directly and notifyDataSetChanged rebinds
 * the rest from list.
 */
package com.ixmevan.zhaizhaiuser.adpater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.ixmevan.zhaizhaiuser.R;
import com.ixmevan.zhaizhaiuser.all.MyLog;
import com.ixmevan.zhaizhaiuser.domain.EngineerBean;
import com.ixmevan.zhaizhaiuser.domain.ServiceTimeBean;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 选择工程师的时间的那个gridview的adapter
 *
 */
public class SelectEngineerTimeAdapter extends BaseAdapter {

    private Context context;
    private String[] times = null;
    /**
     * Stamps each new entry's day, and a value of -1 leaves cells without click listeners; setDay
     * changes only this field.
     */
    private int day;
    private PopupWindow pop;
    private List<ServiceTimeBean> list;
    /**
     * Cap on four-slot blocks; a new block is refused once getChecked reaches it.
     */
    private int service_all;
    private EngineerBean engineerBean;
    private GridView gridview;
    private SelectEngineerNextAdapter adapter;
    /**
     * The day that getView, clicks and the dialog match entries against; only the constructors set
     * it.
     */
    private int temp_day;

    public SelectEngineerTimeAdapter(Context context) {
        this.context = context;
        times = context.getResources().getStringArray(R.array.arr_engineer_time);
    }

    public SelectEngineerTimeAdapter(Context context, int day) {
        this.context = context;
        this.day = day;
        times = context.getResources().getStringArray(R.array.arr_engineer_time);
    }

    public SelectEngineerTimeAdapter(Context context, int day,
                                     List<ServiceTimeBean> list, int all) {
        this.context = context;
        this.day = day;
        this.temp_day = day;
        this.list = list;
        this.service_all = all;
        times = context.getResources().getStringArray(R.array.arr_engineer_time);
    }

    /**
     * The only constructor that sets everything clicks rely on: list for slot state, gridview for
     * setCellChecked and engineerBean for new entries.
     */
    public SelectEngineerTimeAdapter(Context context, int day,
                                     List<ServiceTimeBean> list, int all, EngineerBean engineerBean,
                                     GridView gridview) {
        this.context = context;
        this.day = day;
        this.temp_day = day;
        this.list = list;
        this.service_all = all;
        this.engineerBean = engineerBean;
        this.gridview = gridview;
        times = context.getResources().getStringArray(R.array.arr_engineer_time);
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public int getCount() {
        return times.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolderMain {
        public CheckBox cb_time;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolderMain holder = null;

        if (convertView == null) {
            holder = new ViewHolderMain();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_select_time, null);

            holder.cb_time = (CheckBox) convertView.findViewById(R.id.cb_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolderMain) convertView.getTag();
        }

        holder.cb_time.setText(times[position]);

        // 把已被占用（不可选）的和本人选中的时间段设为选中状态，复用的格子先清掉原来的状态
        holder.cb_time.setChecked(false);
        // A cell is ticked when any entry for temp_day has hour equal to the cell's position,
        // whether checkable or not.
        for (int i = 0; i < list.size(); i++) {
            ServiceTimeBean bean = list.get(i);
            if (temp_day == bean.day && position == bean.hour) {
                holder.cb_time.setChecked(true);
            }
        }

        // 设置点击事件
        if (day != -1) {
            // The listener is set on each bind, so a recycled cell acts on the position it now
            // shows; with day -1 none is set here.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolderMain holder = (ViewHolderMain) v.getTag();
                    ServiceTimeBean bean = null;

                    // 遍历集合，检查当前的item是否已经被选择了
                    for (int i = 0; i < list.size(); i++) {
                        ServiceTimeBean entry = list.get(i);
                        // Takes the first entry holding this slot on temp_day; bean stays null for
                        // a free slot.
                        if (position == entry.hour
                                && temp_day == entry.day) {
                            bean = entry;
                            break;
                        }
                    }

                    // 获取当前时间
                    Date curDate = new Date(System.currentTimeMillis());
                    // Parsing relies on each time string holding hour and minute around a colon,
                    // e.g. "14:30" gives 14 and 30.
                    String[] split = times[position].split(":");
                    // 如果当前时间已经过了所选的时间，则提示选择未来时间
                    if (temp_day == 1) {
                        // Only temp_day 1 is checked against the clock: at 14:20, slot 14:00 fails
                        // on minutes and 13:30 on hours, while 14:30 and 15:00 pass.
                        if (curDate.getHours() > Integer.parseInt(split[0])) {
                            Toast.makeText(context, "当前时间已过，请重新选择时间！",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        } else if (curDate.getHours() == Integer
                                .parseInt(split[0])) {
                            if (curDate.getMinutes() > Integer
                                    .parseInt(split[1])) {
                                Toast.makeText(context, "当前时间已过，请重新选择时间！",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // 判断当前的时间点是本地选择的还是网络返回的
                    // 表明被别人选中了
                    if (bean != null && !bean.checkable && temp_day == bean.day) {

                    // 表明是当前用户选中的，可以取消
                    } else if (bean != null && bean.checkable && holder.cb_time.isChecked()) {
                        // Only a block's first cell opens the dialog: a block made at slot 5 holds
                        // hours 5 to 8 with checkTime 5, so clicking 7 does nothing. An unticked
                        // cell that has a checkable entry falls to the last branch and is refused
                        // there.
                        if (bean.checkTime == bean.hour) {
                            showReSelectDialog(holder, position);
                        }

                        // 表明可以选择的时间
                    } else {
                        // 如果当前时间被全部选择了，则提示已经选择好了时间
                        if (service_all == getChecked()) {
                            Toast.makeText(context, "时间都已经选好了！",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 判断是否有连着的4个item是没有被选择的，如果不是，则不能再继续选择
                        if (!checkHasFreePosition(position)) {
                            Toast.makeText(context, "请选择连续的四个空闲时间段！",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 当前的点击时间可以被选择，则向list集合中添加对象
                        checkTime(holder, position);
                    }
                }
            });
        }

        return convertView;
    }

    // 向list集合中添加被选择的时间段的信息
    private void checkTime(ViewHolderMain holder, int position) {
        // Clicking 10 adds hours 10 to 13, each stamped with day and with checkTime 10, the value
        // getChecked, the dialog and checkHasFreePosition key on.
        list.add(new ServiceTimeBean(day, position, engineerBean, true,
                position));
        list.add(new ServiceTimeBean(day, position + 1, engineerBean, true,
                position));
        list.add(new ServiceTimeBean(day, position + 2, engineerBean, true,
                position));
        list.add(new ServiceTimeBean(day, position + 3, engineerBean, true,
                position));

        // The clicked cell is ticked through its holder and the next three through setCellChecked,
        // since they are other children or off screen.
        holder.cb_time.setChecked(true);

        setCellChecked(position + 1, true);
        setCellChecked(position + 2, true);
        setCellChecked(position + 3, true);

        notifyDataSetChanged();
    }

    private void showReSelectDialog(final ViewHolderMain holder, final int position) {
        // Entries are removed only on the positive button; the negative one just closes the
        // dialog.
        new AlertDialog.Builder(context).setTitle("取消选择")
                .setMessage("确定取消重新选择时间？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyLog.i("goodman", list.toString());
                        // blockStart stays -1 unless an entry for this day starts a block at the
                        // clicked slot.
                        int blockStart = -1;
                        // 遍历集合，检查当前的item是否已经被选择了,
                        for (int i = 0; i < list.size(); i++) {
                            ServiceTimeBean bean = list.get(i);
                            // 如果position和bean.hour以及bean.checkTime相等，则可清除该item下接连的四个时间段内被选择的时间
                            if (temp_day == bean.day && position == bean.hour
                                    && bean.hour == bean.checkTime) {
                                // Only the block's first entry matches, so blockStart becomes the
                                // clicked position.
                                blockStart = bean.checkTime;
                            }
                        }

                        // An Iterator allows removal while walking list, where list.remove inside
                        // a for-each loop would throw ConcurrentModificationException; the four
                        // entries of a block share checkTime and go together.
                        Iterator<ServiceTimeBean> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            ServiceTimeBean bean = iterator.next();
                            if (temp_day == bean.day
                                    && bean.checkTime == blockStart) {
                                iterator.remove();
                            }
                        }

                        // Clears the clicked cell and the three after it, the same four slots
                        // checkTime filled.
                        holder.cb_time.setChecked(false);
                        setCellChecked(position + 1, false);
                        setCellChecked(position + 2, false);
                        setCellChecked(position + 3, false);

                        notifyDataSetChanged();
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    // 勾上或取消某个时间段的格子；滚出屏幕的格子没有视图，由 getView 按 list 显示
    private void setCellChecked(int position, boolean checked) {
        // Adapter positions become child indexes by subtracting the first visible position: with
        // position 8 at the top, slot 10 is child 2; ViewGroup.getChildAt returns null for an
        // index outside its children.
        View cell = gridview.getChildAt(position - gridview.getFirstVisiblePosition());
        if (cell != null) {
            ((CheckBox) cell.findViewById(R.id.cb_time)).setChecked(checked);
        }
    }

    // 返回当前时间是checkTime和hour相等的个数
    private int getChecked() {
        // Each block added by checkTime has one entry whose hour equals its checkTime, so this
        // counts blocks across all days in list, not only temp_day; blocks at 2 and 8 give eight
        // entries and a count of 2.
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            ServiceTimeBean bean = list.get(i);
            if (bean.checkTime != -1 && bean.hour == bean.checkTime) {
                count++;
            }
        }

        return count;
    }

    // 返回true如果当前的item及其之下连续的3个item都没有被选择，否则不能继续点击
    private boolean checkHasFreePosition(int position) {
        // Starts above 24 are refused outright; start 24 tests slots 24 to 27.
        if (position > 24) {
            return false;
        }

        Iterator<ServiceTimeBean> iterator = list.iterator();
        while (iterator.hasNext()) {
            ServiceTimeBean bean = iterator.next();
            // The clicked slot and the three after it are tested. Any entry on this day
            // occupying one of them blocks the choice, whoever made it.
            if (bean.day == temp_day
                    && (bean.hour == position || bean.hour == position + 1 || bean.hour == position + 2
                    || bean.hour == position + 3)) {
                return false;
            }
        }

        // No entry overlaps the four slots: with a block at hours 10 to 13, a click on 6 tests 6
        // to 9 and passes, while 8 fails on 10.
        return true;
    }
}
