/*
 * Builds ListView rows for Data items in an import list, reusing rows through a holder kept as
 * each view's tag. getView shows or hides the icon frame, collapses rows marked hidden, fills the
 * title and data text, and shows either the date or the ll layout depending on whether the item
 * has a date. colorear sets the icon and its round background from the item's image code. The
 * colour is either the configured dark colour from the Rutinas singleton or a fixed status colour.
 */
package com.caldadex.gv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class DataListImportAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Data> dataList;
    private final Rutinas rutinas;

    public DataListImportAdapter(Context context, List<Data> dataList) {
        rutinas = Rutinas.getInstance();

        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewDadaHolder holder;
        View rowView = convertView;

        final Data data = dataList.get(position);

        if (convertView==null) {
            holder = new ViewDadaHolder();
            rowView = inflater.inflate(R.layout.layout_import_list, null);
            holder.img = rowView.findViewById(R.id.imageLogo);
            holder.imgBack = rowView.findViewById(R.id.imageView2);
            holder.tvT = rowView.findViewById(R.id.tvT);
            holder.tvD = rowView.findViewById(R.id.tvD);
            holder.tvFecha = rowView.findViewById(R.id.textViewFecha);
            holder.ll = rowView.findViewById(R.id.ll);
            holder.fl = rowView.findViewById(R.id.fl);
            rowView.setTag(holder);
        } else {
            holder = (ViewDadaHolder) rowView.getTag();
        }

        // Image 0 hides the icon frame and skips colorear, so the icon and its background are left
        // as they were. Any other image shows the frame again, as the row may be recycled.
        if (data.getImagen() == 0)
            holder.fl.setVisibility(View.GONE);
        else {
            holder.fl.setVisibility(View.VISIBLE);
            colorear(data, holder.img, holder.imgBack);
        }

        // A hidden item gets a 1-pixel height and GONE. The visible branch restores full params
        // and visibility because a recycled row may still carry the hidden state.
        if (data.getIsOculto())
        {
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            rowView.setVisibility(View.GONE);
        }
        else
        {
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            rowView.setVisibility(View.VISIBLE);
        }

        holder.tvT.setText(data.getTitulo());
        holder.tvD.setText(data.getDato());

        // Exactly one of tvFecha and ll is visible: an empty date shows ll, and any non-empty date
        // shows the date text. Both visibilities are set each time because the row may be
        // recycled.
        holder.tvFecha.setText(data.getFecha());
        if (data.getFecha().isEmpty()) {
            holder.tvFecha.setVisibility(View.GONE);
            holder.ll.setVisibility(View.VISIBLE);
        }
        else {
            holder.ll.setVisibility(View.GONE);
            holder.tvFecha.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    /**
     * Builds a new oval on each call, so a recycled row never keeps the previous item's circle
     * colour. Codes without a case leave the icon image as it was and still set an oval with no
     * colour.
     */
    private void colorear(Data data, ImageView imagen, ImageView imgBack) {
        GradientDrawable shape = new GradientDrawable();

        int colorApp;
        // The configured dark colour is used only when both colour settings are non-empty;
        // otherwise colorForeIcons applies. A malformed value makes Color.parseColor throw.
        if (rutinas.getConfig().getColor().isEmpty() || rutinas.getConfig().getColorDark().isEmpty())
            colorApp = ContextCompat.getColor(imagen.getContext(), R.color.colorForeIcons);
        else
            colorApp = Color.parseColor("#" + rutinas.getConfig().getColorDark());

        shape.setShape(GradientDrawable.OVAL);

        //region colorImagenes
        switch (data.getImagen()) {
            case 0 : shape = null; imagen.setVisibility(View.GONE); break;
            // Codes 1 to 4 give currency icons here. Codes 5 to 17, 100 and 101 to 105 map to the
            // same icons as in the double-list adapter.
            case 1 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.euro); break;
            case 2 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.dollar); break;
            case 3 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.libra); break;
            case 4 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.yen); break;
            case 5 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.kilometraje32); break;
            case 6 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.gasolinera32); break;
            case 7 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.peaje32); break;
            case 8 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.parking32); break;
            case 9 : shape.setColor(colorApp); imagen.setImageResource(R.drawable.restaurante32); break;
            case 10: shape.setColor(colorApp); imagen.setImageResource(R.drawable.avion32); break;
            case 11: shape.setColor(colorApp); imagen.setImageResource(R.drawable.hotel32); break;
            case 12: shape.setColor(colorApp); imagen.setImageResource(R.drawable.rent32); break;
            case 13: shape.setColor(colorApp); imagen.setImageResource(R.drawable.taxi32); break;
            case 14: shape.setColor(colorApp); imagen.setImageResource(R.drawable.otros32); break;
            case 15: shape.setColor(colorApp); imagen.setImageResource(R.drawable.dietas32); break;
            case 16: shape.setColor(colorApp); imagen.setImageResource(R.drawable.phone32); break;
            case 17: shape.setColor(colorApp); imagen.setImageResource(R.drawable.estrella32); break;
            case 100: shape.setColor(colorApp); imagen.setImageResource(R.drawable.money2); break;
            case 101: shape.setColor(colorApp); imagen.setImageResource(R.drawable.totra); break;
            case 102: shape.setColor(colorApp); imagen.setImageResource(R.drawable.totra); break;
            case 103: shape.setColor(colorApp); imagen.setImageResource(R.drawable.totra); break;
            case 104: shape.setColor(colorApp); imagen.setImageResource(R.drawable.totra); break;
            case 105: shape.setColor(colorApp); imagen.setImageResource(R.drawable.totra); break;
            // Code 201 uses the configured colour. Codes 202 to 210 use fixed status colours from
            // resources, and codes 203 to 210 pair that colour with ic_menu_anticipos,
            // ic_menu_informes or ic_menu_viajes.
            case 201: shape.setColor(colorApp); imagen.setImageResource(R.drawable.gasto); break;
            case 202: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorRechazado)); imagen.setImageResource(R.drawable.gasto); break;
            case 203: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorPdteAprobar)); imagen.setImageResource(R.drawable.ic_menu_anticipos); break;
            case 204: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorRechazado)); imagen.setImageResource(R.drawable.ic_menu_anticipos); break;
            case 205: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorPdteCerrar)); imagen.setImageResource(R.drawable.ic_menu_informes); break;
            case 206: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorPdteAprobar)); imagen.setImageResource(R.drawable.ic_menu_informes); break;
            case 207: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorRechazado)); imagen.setImageResource(R.drawable.ic_menu_informes); break;
            case 208: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorPdteCerrar)); imagen.setImageResource(R.drawable.ic_menu_viajes); break;
            case 209: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorPdteAprobar)); imagen.setImageResource(R.drawable.ic_menu_viajes); break;
            case 210: shape.setColor(ContextCompat.getColor(imagen.getContext(), R.color.colorRechazado)); imagen.setImageResource(R.drawable.ic_menu_viajes); break;
            default:
                break;
        }
        //endregion

        imgBack.setBackground(shape);
    }

    @Override public int getCount() {
        return dataList.size();
    }

    @Override public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's views so that a recycled row skips the findViewById lookups.
     */
    static class ViewDadaHolder {
        ImageView img;
        ImageView imgBack;
        TextView tvT;
        TextView tvD;
        TextView tvFecha;
        LinearLayout ll;
        FrameLayout fl;
    }
}
