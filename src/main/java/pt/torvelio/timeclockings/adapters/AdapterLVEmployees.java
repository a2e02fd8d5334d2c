/*
 * Feeds a ListView one row per ItemLVEmployees, filling each row's name and info text and hiding
 * the template icon for items without a template. The list is kept by reference, so later changes
 * to it reach the view once the adapter is refreshed.
 */
package pt.torvelio.timeclockings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.torvelio.timeclockings.R;

public class AdapterLVEmployees extends BaseAdapter{
    private ArrayList<ItemLVEmployees> LVitens;
    private LayoutInflater mInflater;

    public AdapterLVEmployees(Context context, ArrayList<ItemLVEmployees> itens)
    {
        //LVitens recebe os itens passados por parâmetro
        LVitens = itens;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return LVitens.size();
    }

    public ItemLVEmployees getItem(int position) {
        return LVitens.get(position);
    }

    public long getItemId(int position) {
        // Position doubles as the id, so ids aren't stable when items are inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ItemLVEmployees item = LVitens.get(position);

        // A fresh row is inflated on every call and convertView is ignored; passing null as parent
        // means the row's root layout params from XML aren't applied.
        View v = mInflater.inflate(R.layout.item_list_view_employees, null);

        //Capturando o textView do Layout de Itens Employees
        TextView tvNomeFuncionario = (TextView) v.findViewById(R.id.tvNomeFuncionario);
        TextView tvInfoFuncionario = (TextView) v.findViewById(R.id.tvInfoFuncionario);
        ImageView ivTemplate = (ImageView) v.findViewById(R.id.ivTemplate);

        // INVISIBLE keeps the icon's space so text stays aligned; no reset to VISIBLE is needed
        // because no row is recycled.
        if(!LVitens.get(position).hasTemplate()) {
            ivTemplate.setVisibility(View.INVISIBLE);
        }

        //Definindo o conteudo de cada componente com os dados no Item Employees.
        tvNomeFuncionario.setText(item.getNomeFuncionario());
        tvInfoFuncionario.setText(item.getInfoFuncionario());


        return v;
    }
}
