/*
 * Binds a list of Data rows into a RecyclerView using layout_import_list, where each row shows a
 * title, a value, either a date or the ll layout, two flag icons and an optional round icon badge.
 * onCreateViewHolder inflates a MyViewHolder and wires its listeners, onBindViewHolder fills it
 * from the row at that position, and colorear paints the badge from the row's image code and the
 * shared Rutinas config. No method here removes a row from the list. removeItem, restoreItem and
 * seleccionarItem flip flags on the Data objects and ask for a rebind, and onBindViewHolder turns
 * the hidden flag into a collapsed, invisible row. Taps are passed out to the listeners with the
 * row position.
 */
package com.caldadex.gv;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DataListAdapterImport extends RecyclerView.Adapter<DataListAdapterImport.MyViewHolder> {

    /**
     * Holds the caller's list by reference, not a copy, so the flags changed here are seen by any
     * other holder of the same Data objects; assignList swaps the reference.
     */
    private List<Data> dataList;
    private final RecyclerItemClickListener mClickListener;
    private final RecyclerItemLongClickListener mLongClickListener;
    /**
     * Shared config source for the theme colours, read as hex digits without the leading "#".
     */
    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * Caches the row's views once per inflated row and routes taps on the whole row to the
     * adapter's listeners. Holders are recycled, so onBindViewHolder must set every visible state
     * again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener
    {

        final ImageView img;
        final ImageView imgBack;
        final TextView tvT;
        final TextView tvD;
        final TextView tvFecha;
        final LinearLayout ll;
        final FrameLayout fl;
        final ImageView imgA;
        final ImageView imgP;

        MyViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);

            img = itemView.findViewById(R.id.imageLogo);
            imgBack = itemView.findViewById(R.id.imageView2);
            tvT = itemView.findViewById(R.id.tvT);
            tvD = itemView.findViewById(R.id.tvD);
            tvFecha = itemView.findViewById(R.id.textViewFecha);
            ll = itemView.findViewById(R.id.ll);
            fl = itemView.findViewById(R.id.fl);

            imgA = itemView.findViewById(R.id.imageViewA);
            imgP = itemView.findViewById(R.id.imageViewP);

            // The date colour comes from the config only when both theme colours are set, and only
            // here at creation, so holders made before a config change keep the old colour.
            // ColorDark must be hex digits such as "1A237E", which becomes "#1A237E";
            // Color.parseColor throws IllegalArgumentException on text it cannot read.
            if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
                tvFecha.setTextColor(android.graphics.Color.parseColor("#" + rutinas.getConfig().getColorDark()));
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects pending adapter updates and can be
            // RecyclerView.NO_POSITION, which the listener receives unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Long presses report the layout position instead, which is the position as of the
            // last layout pass.
            if (mLongClickListener != null) mLongClickListener.onItemLongClick(view, getLayoutPosition());
            // Returning false leaves the long press unconsumed for the view system.
            return false;
        }
    }

    /**
     * Either listener may be null, and that gesture is then ignored by the holder.
     */
    public DataListAdapterImport(List<Data> dataList, RecyclerItemLongClickListener longClickListener, RecyclerItemClickListener clickListener, int size)
    {
        this.dataList = dataList;
        this.mClickListener = clickListener;
        this.mLongClickListener = longClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_import_list, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position)
    {
        Data data = dataList.get(position);

        // Image code 0 collapses the whole icon frame, so colorear is never called with code 0
        // from here. Any other code shows the frame again, as the holder may be recycled.
        if (data.getImagen() == 0) {
            holder.fl.setVisibility(View.GONE);
        } else {
            holder.fl.setVisibility(View.VISIBLE);
            colorear(data, holder.img, holder.imgBack);
        }

        // A hidden row stays in the adapter but is shrunk to a height of 1 pixel and made GONE, so
        // positions stay stable for removeItem and restoreItem. Height and visibility are restored
        // only when the reused view is currently GONE, so visible rows keep their layout params
        // across binds.
        if (data.getIsOculto()){
            holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            holder.itemView.setVisibility(View.GONE);
        }else{
            if (holder.itemView.getVisibility() == View.GONE){
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        holder.tvT.setText(data.getTitulo());
        holder.tvD.setText(data.getDato());
        holder.tvFecha.setText(data.getFecha());

        // An empty date hides the date text and shows the ll layout instead, and any other date
        // does the reverse, so exactly one of the two is visible.
        if (data.getFecha().isEmpty()){
            holder.tvFecha.setVisibility(View.GONE);
            holder.ll.setVisibility(View.VISIBLE);
        }else{
            holder.ll.setVisibility(View.GONE);
            holder.tvFecha.setVisibility(View.VISIBLE);
        }
        // Each flag icon is set both ways because the holder may still carry the state of another
        // row.
        if (data.getA()) holder.imgA.setVisibility(View.VISIBLE);
        else holder.imgA.setVisibility(View.GONE);
        if (data.getP()) holder.imgP.setVisibility(View.VISIBLE);
        else holder.imgP.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    /**
     * Builds a new oval drawable on each call and sets it as the background of imgb, while img
     * carries the symbol. Codes 1 to 17, 100 to 105 and 201 use the theme fill colour; codes 202
     * to 210 use fixed status colours from resources. Code 0 clears the background and hides the
     * symbol, and an unlisted code such as 18 leaves an uncoloured oval with whatever symbol the
     * view last had.
     */
    private void colorear(Data data, ImageView img, ImageView imgb) {
        int fillcolor;
        GradientDrawable shape = new GradientDrawable();
        // Same rule as the date colour: the config colour applies only when both theme colours are
        // set, otherwise the colorForeIcons resource is used.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            fillcolor = android.graphics.Color.parseColor("#" + rutinas.getConfig().getColorDark());
        } else {
            fillcolor = ContextCompat.getColor(img.getContext(), R.color.colorForeIcons);
        }

        shape.setShape(GradientDrawable.OVAL);
        switch (data.getImagen()) {
            case 0:
                shape = null;
                img.setVisibility(View.GONE);
                break;
            case 1:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.euro);
                break;
            case 2:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.dollar);
                break;
            case 3:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.libra);
                break;
            case 4:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.yen);
                break;
            case 5:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.kilometraje32);
                break;
            case 6:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.gasolinera32);
                break;
            case 7:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.peaje32);
                break;
            case 8:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.parking32);
                break;
            case 9:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.restaurante32);
                break;
            case 10:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.avion32);
                break;
            case 11:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.hotel32);
                break;
            case 12:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.rent32);
                break;
            case 13:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.taxi32);
                break;
            case 14:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.otros32);
                break;
            case 15:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.dietas32);
                break;
            case 16:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.phone32);
                break;
            case 17:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.estrella32);
                break;

            case 100:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.money2);
                break;
            case 101:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.totra);
                break;
            case 102:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.totra);
                break;
            case 103:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.totra);
                break;
            case 104:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.totra);
                break;
            case 105:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.totra);
                break;

            case 201:
                shape.setColor(fillcolor);
                img.setImageResource(R.drawable.gasto);
                break;
            case 202:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                img.setImageResource(R.drawable.gasto);
                break;
            case 203:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteAprobar));
                img.setImageResource(R.drawable.ic_menu_anticipos);
                break;
            case 204:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                img.setImageResource(R.drawable.ic_menu_anticipos);
                break;
            case 205:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteCerrar));
                img.setImageResource(R.drawable.ic_menu_informes);
                break;
            case 206:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteAprobar));
                img.setImageResource(R.drawable.ic_menu_informes);
                break;
            case 207:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                img.setImageResource(R.drawable.ic_menu_informes);
                break;
            case 208:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteCerrar));
                img.setImageResource(R.drawable.ic_menu_viajes);
                break;
            case 209:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteAprobar));
                img.setImageResource(R.drawable.ic_menu_viajes);
                break;
            case 210:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                img.setImageResource(R.drawable.ic_menu_viajes);
                break;
            default:
                break;
        }

        imgb.setBackground(shape);
    }

    /**
     * Replaces the list reference and rebinds every row, since the adapter cannot tell which rows
     * changed.
     */
    public void assignList(List<Data> actions)
    {
        dataList = actions;
        this.notifyDataSetChanged();
    }

    /**
     * Marks the row selected and hidden instead of removing it, so positions and the list size do
     * not change and restoreItem can undo the step.
     */
    public void removeItem(int position) {
        dataList.get(position).setIsSeleccionado(true);
        dataList.get(position).setIsOculto(true);
        this.notifyItemChanged(position);

        //Si el siguiente no es dato y el anterior es titulo, ocultamos tambien el anterior
        if (!((position + 1) < dataList.size() && ((position + 1) >= 0) && !dataList.get(position + 1).getID().isEmpty()) && (position - 1) < dataList.size() && ((position - 1) >= 0) && dataList.get(position - 1).getID().isEmpty()) {
            dataList.get(position - 1).setIsOculto(true);
            this.notifyItemChanged(position - 1);
        }
    }

    /**
     * Undoes removeItem for this row. The previous row is shown again when the next row is not a
     * data row and the previous one is a title (empty ID). Position 0 skips that step.
     */
    public void restoreItem(int position) {
        dataList.get(position).setIsSeleccionado(false);
        dataList.get(position).setIsOculto(false);
        this.notifyItemChanged(position);

        //Si el siguiente no es dato, mostramos el anterior
        if (!((position + 1) < dataList.size() && ((position + 1) >= 0) && !dataList.get(position + 1).getID().isEmpty()) && (position - 1) < dataList.size() && ((position - 1) >= 0) && dataList.get(position - 1).getID().isEmpty()) {
            dataList.get(position - 1).setIsOculto(false);
            this.notifyItemChanged(position - 1);
        }
    }

    /**
     * Toggles the selected flag and rebinds the row; unlike removeItem it leaves the hidden flag
     * untouched.
     */
    void seleccionarItem(int position) {
        boolean seleccionado = dataList.get(position).getIsSeleccionado();
        dataList.get(position).setIsSeleccionado(!seleccionado);
        this.notifyItemChanged(position);
    }

}
