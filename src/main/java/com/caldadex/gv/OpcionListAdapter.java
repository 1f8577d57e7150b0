/*
 * Binds a list of Opcion entries to ListView rows. Each row shows a colored oval, an icon, an
 * arrow and one of two title text views. getView inflates a row only once, caches its child views
 * in a ViewDadaHolder stored as the view's tag, and rebinds them from the Opcion at that position
 * on every call. colorear picks the oval fill from the entry's color code, and for code 10 from
 * the dark color in the shared Rutinas configuration. It picks the icon from the entry's image
 * code.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class OpcionListAdapter extends BaseAdapter {

    /**
     * Kept by reference, not copied, so later changes to the caller's list reach the ListView once
     * the adapter is told the data changed.
     */
    private final List<Opcion> opcionList;
    private final LayoutInflater inflater;
    /**
     * Shared singleton whose configuration colorear reads on every bind, so a color change there
     * shows when a row is next redrawn.
     */
    private final Rutinas rutinas = Rutinas.getInstance();

    public OpcionListAdapter(Context context, List<Opcion> opcionList) {
        this.opcionList = opcionList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return opcionList.size();
    }

    @Override
    public Object getItem(int pos) {
        return opcionList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return pos;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewDadaHolder holder;

        Opcion opcion = opcionList.get(position);

        // Only a fresh row is inflated and searched with findViewById. A recycled row brings its
        // holder in its tag, which avoids those lookups on each scroll.
        if (view == null) {
            holder = new ViewDadaHolder();
            // Inflated with no parent, so layout parameters from the XML root are dropped. The
            // hidden/visible branch below always sets them explicitly.
            view = inflater.inflate(R.layout.layout_opcion_list, null);
            holder.img = view.findViewById(R.id.imageLogo);
            holder.imgBack = view.findViewById(R.id.imageView2);
            holder.tvT = view.findViewById(R.id.tvT);
            holder.tvS = view.findViewById(R.id.tvS);
            holder.imgA = view.findViewById(R.id.imageViewArrow);
            view.setTag(holder);
        } else {
            holder = (ViewDadaHolder) view.getTag();
        }

        colorear(opcion, holder.img, holder.imgBack);

        // Estado 0 hides the arrow, 1 shows the down icon and 2 shows the up icon.
        switch (opcion.getEstado()) {
            case 0:
                holder.imgA.setVisibility(View.GONE);
                break;
            case 1:
                holder.imgA.setVisibility(View.VISIBLE);
                holder.imgA.setImageResource(R.drawable.ic_action_down);
                break;
            case 2:
                holder.imgA.setVisibility(View.VISIBLE);
                holder.imgA.setImageResource(R.drawable.ic_action_up);
                break;
        }

        // A hidden entry keeps its position in the list, but its row gets a one-pixel height as
        // well as GONE, so it takes almost no space. The else branch must restore full size and
        // visibility because the view may be a recycled row that was hidden before.
        if (opcion.getIsOculto()) {
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            view.setVisibility(View.GONE);
        } else {
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            view.setVisibility(View.VISIBLE);
        }

        // Both text views get the same title, and only their visibility differs: tvS shows when
        // getIDPadre() is nonzero, tvT when it is zero.
        holder.tvT.setText(opcion.getTitulo());
        holder.tvS.setText(opcion.getTitulo());

        if (opcion.getIDPadre() != 0) {
            holder.tvT.setVisibility(View.GONE);
            holder.tvS.setVisibility(View.VISIBLE);
        } else {
            holder.tvT.setVisibility(View.VISIBLE);
            holder.tvS.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Sets the background oval of imgBack and the icon of img for one entry. Example: color code
     * 10 with colorDark "1A2B3C" in the config fills the oval with #1A2B3C. If either color or
     * colorDark is empty, it falls back to the colorForeIcons resource.
     */
    private void colorear(Opcion opcion, ImageView img, ImageView imgBack) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int color;

        // The base color is computed on every call but used only by color code 10.
        // Color.parseColor throws IllegalArgumentException if colorDark is not a valid hex color.
        if (rutinas.getConfig().getColor().isEmpty() || rutinas.getConfig().getColorDark().isEmpty()) {
            color = ContextCompat.getColor(img.getContext(), R.color.colorForeIcons);
        } else {
            color = Color.parseColor("#" + rutinas.getConfig().getColorDark());
        }

        gradientDrawable.setShape(GradientDrawable.OVAL);
        // Code 0 drops the drawable, so imgBack gets no background at all. Codes 1 to 6 use fixed
        // color resources. A code with no case keeps an oval with no fill color set.
        switch (opcion.getColor()) {
            case 0:
                gradientDrawable = null;
                break;
            case 1:
                gradientDrawable.setColor(ContextCompat.getColor(img.getContext(), R.color.colorAprobado));
                break;
            case 2:
                gradientDrawable.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteAprobar));
                break;
            case 3:
                gradientDrawable.setColor(ContextCompat.getColor(img.getContext(), R.color.colorRechazado));
                break;
            case 4:
                gradientDrawable.setColor(ContextCompat.getColor(img.getContext(), R.color.colorPdteCerrar));
                break;
            case 5:
                gradientDrawable.setColor(ContextCompat.getColor(img.getContext(), R.color.colorViajes));
                break;
            case 6:
                gradientDrawable.setColor(ContextCompat.getColor(img.getContext(), R.color.colorEliminar));
                break;
            case 10:
                gradientDrawable.setColor(color);
                break;
        }

        // Image code 0 clears the icon. Codes from 20 up also switch the image to FIT_CENTER
        // scaling, and codes 24 and 45 share the same drawable.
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
                img.setImageResource(R.drawable.hardware_keyboard);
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
        // For color code 0 this passes null, which removes any background a recycled row carried.
        imgBack.setBackground(gradientDrawable);
    }

    /**
     * Per-row cache of the child views found in getView: colorear fills img and imgBack, imgA is
     * the arrow, and tvT and tvS are the two title variants.
     */
    static class ViewDadaHolder {
        ImageView img;
        ImageView imgBack;
        ImageView imgA;
        TextView tvT;
        TextView tvS;
    }
}
