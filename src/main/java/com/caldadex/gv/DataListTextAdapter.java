/*
 * Binds Data items to RecyclerView rows that show a date, a title and a data value.
 * onCreateViewHolder inflates the row, and its holder looks up the views once and colours the date
 * from the Rutinas configuration. onBindViewHolder fills the text and shows either the date or the
 * ll layout, and assignList swaps in a new list and redraws every row.
 */
package com.caldadex.gv;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class DataListTextAdapter extends RecyclerView.Adapter<DataListTextAdapter.MyViewHolder> {

    private final Rutinas rutinas;
    private List<Data> arrayDatos;

    public DataListTextAdapter(List<Data> list) {
        rutinas = Rutinas.getInstance();
        this.arrayDatos = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_text_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Data data = arrayDatos.get(position);

        holder.tvFecha.setText(data.getFecha());
        holder.tvTitulo.setText(data.getTitulo());
        holder.tvDato.setText(data.getDato());

        // Either the date or ll shows, never both. Both visibilities are set on each bind because
        // holders are reused.
        if (data.getFecha().isEmpty()) {
            holder.tvFecha.setVisibility(View.GONE);
            holder.ll.setVisibility(View.VISIBLE);
        }
        else {
            holder.ll.setVisibility(View.GONE);
            holder.tvFecha.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return arrayDatos.size();
    }

    /**
     * Keeps the given list reference and redraws every row; later changes to that list appear only
     * after another notify call.
     */
    public void assignList(List<Data> list) {
        this.arrayDatos = list;
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        final TextView tvFecha;
        final TextView tvTitulo;
        final TextView tvDato;
        final LinearLayout ll;

        MyViewHolder(View view) {
            super(view);

            tvFecha = view.findViewById(R.id.textViewFecha);
            tvTitulo = view.findViewById(R.id.textViewTitulo);
            tvDato = view.findViewById(R.id.textViewDato);
            ll = view.findViewById(R.id.linearLayout);

            // Applied once when the holder is built, not on bind, so a colour setting changed
            // later reaches only holders created afterwards. With either setting empty, the
            // layout's own text colour stays.
            if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty())
                tvFecha.setTextColor(Color.parseColor("#" + rutinas.getConfig().getColorDark()));
        }
    }
}
