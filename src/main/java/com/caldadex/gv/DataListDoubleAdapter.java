/*
 * Builds the rows of a ListView from a list of Data items, reusing each inflated row through a
 * holder stored as its tag. For each row, getView picks a round icon and its colour from the
 * item's image code and hides the row when the item is marked hidden. It also shows or hides the
 * title, a toggle switch, a required-field marker and a second marker. The switch is bound while
 * the shared inView flag is true, so its listener forwards only user toggles to the parent
 * ListView as item clicks. Colours come from the configuration held by the Rutinas singleton.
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
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

class DataListDoubleAdapter extends BaseAdapter {
    private final Rutinas rutinas;

    /**
     * These values are compared with Data.getEstado(): ESTADO_PAIS decides whether the switch may
     * show, and the other two keep a row from showing the required marker.
     */
    private static final int ESTADO_PAIS = 64;
    private static final int ESTADO_INVITADOS = 67;
    private static final int ESTADO_NOCHES = 84;

    private final LayoutInflater inflater;
    private final List<Data> dataList;
    /**
     * True only while getView binds a row. The setChecked calls made during binding also fire the
     * switch listener, and this flag makes the listener ignore them.
     */
    private boolean inView = false;

    public DataListDoubleAdapter(Context context, List<Data> dataList) {
        rutinas = Rutinas.getInstance();

        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewDadaHolder holder;
        View rowView = convertView;
        inView = true;

        if (convertView==null) {
            holder = new ViewDadaHolder();
            rowView = inflater.inflate(R.layout.layout_double_list, null);
            holder.img = rowView.findViewById(R.id.imageLogo);
            holder.imgBack = rowView.findViewById(R.id.imageView2);
            holder.tvT = rowView.findViewById(R.id.tvT);
            holder.tvD = rowView.findViewById(R.id.tvD);
            holder.imgO = rowView.findViewById(R.id.imageViewO);
            holder.imgN = rowView.findViewById(R.id.imageViewN);
            holder.fl = rowView.findViewById(R.id.fl);

            holder.swCanarias = rowView.findViewById(R.id.swCanarias);
            // A user toggle is forwarded as an item click with id -1, for the position the row
            // shows now (rows are recycled). The ListView's item click listener then handles it
            // like a tap on the row.
            holder.swCanarias.setOnCheckedChangeListener((compoundButton, b) -> {
              if (!inView) {
                  // The adapter must be attached to a ListView, since with any other parent this
                  // cast throws.
                  ListView lv = ((ListView)parent);
                  lv.performItemClick(compoundButton, lv.getPositionForView(compoundButton), -1);
              }
            });

            rowView.setTag(holder);
        } else {
            holder = (ViewDadaHolder) rowView.getTag();
        }

        // A new oval is built on every bind and set as imgBack's background below, so a recycled
        // row keeps its old background only for image 0.
        GradientDrawable shape = new GradientDrawable();

        int colorApp;
        // The configured dark colour is used only when both colour settings are non-empty; for
        // example, colorDark "1A2B3C" is parsed as "#1A2B3C". Otherwise the colorForeIcons
        // resource applies, and a value that is not a valid hex colour makes Color.parseColor
        // throw.
        if (rutinas.getConfig().getColor().isEmpty() || rutinas.getConfig().getColorDark().isEmpty())
            colorApp = ContextCompat.getColor(holder.img.getContext(), R.color.colorForeIcons);
        else
            colorApp = Color.parseColor("#" + rutinas.getConfig().getColorDark());

        shape.setShape(GradientDrawable.OVAL);
        holder.fl.setVisibility(View.VISIBLE);

        //region colorImagenes
        switch (dataList.get(position).getImagen()) {
            // Image 0 hides the icon frame, shown again above for any other image. With shape set
            // to null, imgBack keeps whatever background it already had.
            case 0 : shape = null; holder.fl.setVisibility(View.GONE); break;
            // Codes 1 to 4, and any code without a case, leave the icon image as it was and set an
            // oval with no colour.
            case 1 : break;
            case 2 : break;
            case 3 : break;
            case 4 : break;
            case 5 : shape.setColor(colorApp); holder.img.setImageResource(R.drawable.kilometraje32); break;
            case 6 : shape.setColor(colorApp); holder.img.setImageResource(R.drawable.gasolinera32); break;
            case 7 : shape.setColor(colorApp); holder.img.setImageResource(R.drawable.peaje32); break;
            case 8 : shape.setColor(colorApp); holder.img.setImageResource(R.drawable.parking32); break;
            case 9 : shape.setColor(colorApp); holder.img.setImageResource(R.drawable.restaurante32); break;
            case 10: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.avion32); break;
            case 11: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.hotel32); break;
            case 12: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.rent32); break;
            case 13: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.taxi32); break;
            case 14: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.otros32); break;
            case 15: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.dietas32); break;
            case 16: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.phone32); break;
            case 17: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.estrella32); break;
            case 100: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.money2); break;
            case 111: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra_a); break;
            case 112: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra_a); break;
            case 113: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra_a); break;
            case 114: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra_a); break;
            case 115: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra_a); break;
            case 101: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra); break;
            case 102: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra); break;
            case 103: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra); break;
            case 104: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra); break;
            case 105: shape.setColor(colorApp); holder.img.setImageResource(R.drawable.totra); break;
            // Codes 201, 203 and 204 use fixed status colours from resources instead of the
            // configured colour; 205 and 206 change only the circle colour and keep the current
            // icon image.
            case 201: shape.setColor(ContextCompat.getColor(holder.img.getContext(), R.color.colorAprobado)); holder.img.setImageResource(R.drawable.gasto); break;
            case 203: shape.setColor(ContextCompat.getColor(holder.img.getContext(), R.color.colorRechazado)); holder.img.setImageResource(R.drawable.gasto); break;
            case 204: shape.setColor(ContextCompat.getColor(holder.img.getContext(), R.color.colorPdteCerrar)); holder.img.setImageResource(R.drawable.gasto); break;
            case 205: shape.setColor(ContextCompat.getColor(holder.img.getContext(), R.color.colorViajes)); break;
            case 206: shape.setColor(ContextCompat.getColor(holder.img.getContext(), R.color.colorEliminar)); break;
            default:
                break;
        }
        //endregion

        if (shape != null)
            holder.imgBack.setBackground(shape);

        // A hidden row is given a 1-pixel height as well as GONE. Both branches set params and
        // visibility because a recycled row may carry either state.
        if (dataList.get(position).getIsOculto())
        {
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            rowView.setVisibility(View.GONE);
        }
        else
        {
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            rowView.setVisibility(View.VISIBLE);
        }

        // The switch is reset to hidden and unchecked on every bind because a recycled row may
        // still show the previous item's switch. A getSwitch() value below 0 means no switch, 1
        // means checked, and any other value of 0 or more means unchecked.
        holder.swCanarias.setVisibility(View.GONE);
        holder.swCanarias.setChecked(false);
        if (dataList.get(position).getSwitch() >= 0) {
            holder.swCanarias.setChecked(dataList.get(position).getSwitch() == 1);
            holder.swCanarias.setText(dataList.get(position).getTextSwitch());
            //Si el país es "ES", visible el botón Canarias
            if ((dataList.get(position).getEstado() == ESTADO_PAIS) && dataList.get(position).getID().equals("ES"))
                holder.swCanarias.setVisibility(View.VISIBLE);
        }

        holder.tvT.setText(dataList.get(position).getTitulo());
        // An empty title hides its TextView instead of leaving a blank gap.
        if (dataList.get(position).getTitulo().isEmpty())
            holder.tvT.setVisibility(View.GONE);
        else
            holder.tvT.setVisibility(View.VISIBLE);

        holder.tvD.setText(dataList.get(position).getDato());
        holder.imgO.setVisibility(View.GONE);
        // The imgO marker shows for a required item whose ID is empty, or is numeric and equal to
        // zero ("0", "0.0" or "-0"), unless its estado is ESTADO_INVITADOS or ESTADO_NOCHES. An ID
        // such as "00" counts as all zeros and falls to the empty check, so it shows no marker,
        // and neither does a non-numeric ID such as "ES".
        if (dataList.get(position).getIsObligatorio())
        {
            if (isNumber(dataList.get(position).getID()) && !isZeros(dataList.get(position).getID())) {
                if (Double.valueOf(dataList.get(position).getID()) == 0
                    && dataList.get(position).getEstado() != ESTADO_INVITADOS
                    && dataList.get(position).getEstado() != ESTADO_NOCHES)
                        holder.imgO.setVisibility(View.VISIBLE);
            }
            else
            {
                if (dataList.get(position).getID().isEmpty())
                    holder.imgO.setVisibility(View.VISIBLE);
            }
        }
        // The comparison is exact and case-sensitive, so "s" or "N" hides imgN.
        if (dataList.get(position).getSN().equals("S"))
            holder.imgN.setVisibility(View.VISIBLE);
        else
            holder.imgN.setVisibility(View.GONE);
        // Cleared before returning so that later user toggles pass the listener's check.
        inView = false;

        return rowView;
    }

    /**
     * Positions are never negative, so the -1 id sent for switch toggles lets the click listener
     * tell a toggle from a row tap.
     */
    @Override public long getItemId(int position) {
            return position;
    }

    @Override public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override public int getCount() {
        return dataList.size();
    }

    static class ViewDadaHolder {
        ImageView img;
        ImageView imgBack;
        ImageView imgO;
        ImageView imgN;
        TextView tvT;
        TextView tvD;
        Switch swCanarias;
        FrameLayout fl;
    }

    /**
     * The whole string must match an optional sign, optional digits, an optional dot and at least
     * one final digit. "12", "-3.5" and ".5" pass, while "5.", "1e3" and " 12" do not.
     */
    private static boolean isNumber(String string) {
        if (string.trim().isEmpty())
            return false;
        return string.matches("[-+]?\\d*\\.?\\d+");
    }

    /**
     * True only for a string made entirely of '0' characters other than the single "0": "00" gives
     * true, while "0", "10" and "0.0" give false. An empty string would give true, but getView
     * checks isNumber first and never reaches this with one.
     */
    private boolean isZeros(String string)
    {
        if (string.equals("0"))
            return false;
        char[] chars = string.toCharArray();
        for (char c : chars)
        {
            if (c!='0')
                return false;
        }

        return true;
    }
}
