/*
 * Shows a list of Opcion rows as an expandable menu in which top-level rows (IDPadre 0) open and
 * close the child rows that follow them. onBindViewHolder paints each row's round badge and symbol
 * through colorear, sets the expand arrow from the row's estado and collapses rows flagged hidden.
 * seleccionarItem flips a top-level row between collapsed and expanded and marks its children
 * hidden or shown. Children are tied to their parent only by position: they are the rows after it,
 * up to the next row with IDPadre 0. Taps go to the supplied listeners with the row position.
 */
package com.caldadex.gv;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DataListAdapterOpcion extends RecyclerView.Adapter<DataListAdapterOpcion.MyViewHolder> {

    /**
     * Held by reference, not copied; seleccionarItem changes estado and hidden flags on these
     * Opcion objects directly.
     */
    private List<Opcion> dataList;
    private final RecyclerItemClickListener mClickListener;
    private final RecyclerItemLongClickListener mLongClickListener;
    private final Rutinas rutinas = Rutinas.getInstance();

    /**
     * Caches the row's views once per inflated row and routes taps on the whole row to the
     * adapter's listeners. Because holders are recycled, any view state that onBindViewHolder does
     * not set again carries over from the last row bound.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener
    {

        final ImageView img;
        final ImageView imgBack;
        final TextView tvT;
        final TextView tvS;
        final ImageView imgA;

        MyViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);

            img = itemView.findViewById(R.id.imageLogo);
            imgBack = itemView.findViewById(R.id.imageView2);
            tvT = itemView.findViewById(R.id.tvT);
            tvS = itemView.findViewById(R.id.tvS);
            imgA = itemView.findViewById(R.id.imageViewArrow);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects pending adapter updates and can be
            // RecyclerView.NO_POSITION, which is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view)
        {
            // Long presses report the layout position, as of the last layout pass.
            if (mLongClickListener != null) mLongClickListener.onItemLongClick(view, getLayoutPosition());
            // The long press is consumed only when a listener exists to receive it.
            return mLongClickListener != null;
        }
    }

    public DataListAdapterOpcion(List<Opcion> dataList, RecyclerItemLongClickListener longClickListener, RecyclerItemClickListener clickListener, int size)
    {
        this.dataList = dataList;
        this.mClickListener = clickListener;
        this.mLongClickListener = longClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_opcion_list, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position)
    {
        Opcion opcion = dataList.get(position);

        colorear(opcion, holder.img, holder.imgBack);

        // Estado 0 has no arrow, 1 shows the down arrow of a collapsed row and 2 the up arrow of
        // an expanded one; any other value leaves the arrow as the reused view last had it.
        switch(opcion.getEstado())
        {
            case 0: holder.imgA.setVisibility(View.GONE); break;
            case 1: holder.imgA.setVisibility(View.VISIBLE); holder.imgA.setImageResource(R.drawable.ic_action_down); break;
            case 2: holder.imgA.setVisibility(View.VISIBLE); holder.imgA.setImageResource(R.drawable.ic_action_up); break;
        }

        // A hidden child is kept in the list but shrunk to 1 pixel and made GONE, so
        // seleccionarItem can find it again by position. The full height is restored only when the
        // reused view is currently GONE.
        if (opcion.getIsOculto()) {
            holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            holder.itemView.setVisibility(View.GONE);
        }else{
            if (holder.itemView.getVisibility() == View.GONE){
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // Both text views get the same title, and IDPadre picks which one shows: child rows
        // (non-zero IDPadre) use tvS and top-level rows use tvT.
        holder.tvT.setText(opcion.getTitulo());
        holder.tvS.setText(opcion.getTitulo());

        if (opcion.getIDPadre() != 0) {
            holder.tvT.setVisibility(View.GONE);
            holder.tvS.setVisibility(View.VISIBLE);
        }else{
            holder.tvT.setVisibility(View.VISIBLE);
            holder.tvS.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    /**
     * Sets a new oval as the background of imgb, taking its colour from the colour code, and the
     * symbol in img from a separate image code, so any colour can pair with any symbol. Colour 0
     * removes the background, 1 to 6 use fixed status colours and 10 the theme colour; any other
     * value leaves an uncoloured oval. Image 0 clears the symbol, and an unlisted image code keeps
     * whatever the reused view showed.
     */
    private void colorear(Opcion opcion, ImageView img, ImageView imgb) {
        int fillcolor;
        GradientDrawable shape = new GradientDrawable();
        // The theme colour is taken from the config only when both theme colours are set,
        // otherwise from colorForeIcons; it is used only for colour code 10.
        if (!rutinas.getConfig().getColor().isEmpty() && !rutinas.getConfig().getColorDark().isEmpty()) {
            fillcolor = android.graphics.Color.parseColor("#" + rutinas.getConfig().getColorDark());
        } else {
            fillcolor = ContextCompat.getColor(img.getContext(), R.color.colorForeIcons);
        }

        shape.setShape(GradientDrawable.OVAL);
        switch (opcion.getColor()) {
            case 0:
                shape = null;
                break;
            case 1:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorAprobado));
                break;
            case 2:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteAprobar));
                break;
            case 3:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                break;
            case 4:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteCerrar));
                break;
            case 5:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorViajes));
                break;
            case 6:
                shape.setColor(ContextCompat.getColor(img.getContext(), R.color.colorEliminar));
                break;
            case 10:
                shape.setColor(fillcolor);
                break;
        }

        switch (opcion.getImagen()) {
            case 0:
                img.setImageDrawable(null);
                break;
            case 1:
                img.setImageResource(R.drawable.ic_menu_anticipos);
                break;
            case 2:
                img.setImageResource(R.drawable.ic_menu_informes);
                break;
            case 3:
                img.setImageResource(R.drawable.gasto);
                break;
            case 4:
                img.setImageResource(R.drawable.ic_menu_viajes);
                break;
            case 5:
                img.setImageResource(R.drawable.kilometraje32);
                break;
            case 6:
                img.setImageResource(R.drawable.gasolinera32);
                break;
            case 7:
                img.setImageResource(R.drawable.peaje32);
                break;
            case 8:
                img.setImageResource(R.drawable.parking32);
                break;
            case 9:
                img.setImageResource(R.drawable.restaurante32);
                break;
            case 10:
                img.setImageResource(R.drawable.avion32);
                break;
            case 11:
                img.setImageResource(R.drawable.hotel32);
                break;
            case 12:
                img.setImageResource(R.drawable.rent32);
                break;
            case 13:
                img.setImageResource(R.drawable.taxi32);
                break;
            case 14:
                img.setImageResource(R.drawable.otros32);
                break;
            case 15:
                img.setImageResource(R.drawable.dietas32);
                break;
            case 16:
                img.setImageResource(R.drawable.phone32);
                break;
            case 17:
                img.setImageResource(R.drawable.estrella32);
                break;


            // Codes from 20 up also switch the scale type to FIT_CENTER. No branch sets another
            // scale type, so a view reused for a lower code keeps FIT_CENTER.
            case 20:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertproyecto64);
                break;
            case 21:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertviaje64);
                break;
            case 22:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertrechazo64);
                break;
            case 23:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertfactura64);
                break;
            case 24:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertinvitados64);
                break;

            case 25:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alerttarjeta64);
                break;
            case 26:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.hardware_keyboard); //keyboard
                break;
            case 30:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertduplicado64);
                break;
            case 31:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertexceso64);
                break;
            case 32:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertfestivo64);
                break;
            case 33:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertdistintos64);
                break;
            case 40:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.avion64);
                break;
            case 41:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.hotel64);
                break;
            case 42:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.rent64);
                break;
            case 43:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.parking64);
                break;
            case 44:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.warning64);
                break;
            case 45:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.alertinvitados64);
                break;
            case 46:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.traveller);
                break;

            case 50:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.anticipo);
                break;
            case 51:
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageResource(R.drawable.check);
                break;
        }

        imgb.setBackground(shape);
    }

    /**
     * Replaces the list reference and rebinds every row, because the changed rows are unknown
     * here.
     */
    public void assignList(List<Opcion> actions)
    {
        dataList = actions;

        this.notifyDataSetChanged();
    }

    /**
     * Example with rows A (IDPadre 0, estado 1), a1 and a2 (non-zero IDPadre) and B (IDPadre 0):
     * clicking A sets estado 2, shows rows 1 and 2, and stops at row 3 because B has IDPadre 0. A
     * row with estado 0, such as a child, changes nothing but is still rebound.
     */
    void seleccionarItem(int position) {
        int i;

        //Al pulsar un titulo, se muestran u ocultan los subtitulos/datos siguientes
        Opcion opcion = dataList.get(position);
        switch (opcion.getEstado()){
            case 1: //Si se ha contraído, mostrar los siguientes
                opcion.setEstado(2);
                i = position;
                // The bound is tested before each read, so a top-level row in the last position
                // touches no other row. The trailing while condition stops the loop once the last
                // index has been handled.
                do {
                    i++;
                    if (i >= dataList.size() || dataList.get(i).getIDPadre() == 0){
                        break;
                    }else{
                        dataList.get(i ).setIsOculto(false);
                        this.notifyItemChanged(i);
                    }
                } while ((i + 1) < dataList.size());
                break;
            case 2: //Si se ha desplegado contraer los siguientes
                opcion.setEstado(1);
                i = position;
                // Same walk as the expand branch, but it hides each child and so collapses the
                // rows that follow.
                do {
                    i++;
                    if (i >= dataList.size() || dataList.get(i).getIDPadre() == 0){
                        break;
                    }else{
                        dataList.get(i ).setIsOculto(true);
                        this.notifyItemChanged(i);
                    }
                } while ((i + 1) < dataList.size());
                break;
        }

        // The clicked row is rebound last so that its arrow follows the new estado.
        this.notifyItemChanged(position);

    }

}
