package com.quadaren.driverone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadaren.driverone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adaptador de listview para estado de cuenta
 */

public class listviewEdocuentaAdapter extends BaseAdapter {

	Context mContext;
	public ArrayList<HashMap<String, String>> list;

	public listviewEdocuentaAdapter(Context c, ArrayList<HashMap<String, String>> l) {
		mContext = c;
		list = l;
	}

	/**
	 * Retorna el número de items en la lista
	 */
	@Override
	public int getCount() {
		return this.list.size();
	}

	/**
	 * Obtiene el estado de cuenta de la lista en la index
	 */
	@Override
	public Object getItem(int index) {
		return this.list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	/**
	 * ViewHolder con todos los TextView en el layout de estado de cuenta
	 * listviewedocuenta_row.xml
	 */
	private class ViewHolder {
		ImageView holderRowIcon;
		TextView holderRowAddress;
		TextView holderRowDate;
		ImageView holderRowType;
		TextView holderRowValor;
		TextView holderRowSaldo;
	}

	/**
	 * Replaces the list reference instead of appending to it; notifyDataSetChanged is needed
	 * afterwards for the list to redraw.
	 */
	public void setList(ArrayList<HashMap<String, String>> receivedList) {
		list = receivedList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// usando layout inflater para inflar el xml
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

		// si convertView es null, inicializa ambos el holder y el convertView
		// usando layout inflator
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listviewedocuenta_row, null);
			holder = new ViewHolder();

			holder.holderRowIcon = (ImageView) convertView.findViewById(R.id.rowIcon);
			holder.holderRowAddress = (TextView) convertView.findViewById(R.id.rowAddress);
			holder.holderRowDate = (TextView) convertView.findViewById(R.id.rowDate);
			holder.holderRowType = (ImageView) convertView.findViewById(R.id.rowType);
			holder.holderRowValor = (TextView) convertView.findViewById(R.id.rowValor);
			holder.holderRowSaldo = (TextView) convertView.findViewById(R.id.rowSaldo);

			convertView.setTag(holder);

		} else {
			// Reuses the cached views, so findViewById runs only when a row is first inflated.
			holder = (ViewHolder) convertView.getTag();
		}

		// crear un hashmap, de la lista en la posicion
		HashMap<String, String> map = list.get(position);

		// obteniendo objetos para usar en otro lugar
		
		String EDOCUENTA_TYPE = map.get("EDOCUENTA_TYPE");
		// Every row map needs EDOCUENTA_ICON and EDOCUENTA_TYPE, because equals is called on both
		// and a missing key throws.
		String EDOCUENTA_ICON = map.get("EDOCUENTA_ICON");
		String EDOCUENTA_ADDRESS = map.get("EDOCUENTA_ADDRESS");
		String EDOCUENTA_DATE = map.get("EDOCUENTA_DATE");
		String EDOCUENTA_VALOR = map.get("EDOCUENTA_VALOR");
		String EDOCUENTA_SALDO = map.get("EDOCUENTA_SALDO");

		//el iconImage
		if(EDOCUENTA_ICON.equals("vale")){
			// The icon key takes precedence and the type is consulted only if no icon matched. For
			// example, icon "3" with type "negative" shows the plus icon, while the type image
			// still shows minus. If nothing matches, the icon keeps the recycled row's image.
			holder.holderRowIcon.setImageResource(R.drawable.icon_edovale);
		}else if(EDOCUENTA_ICON.equals("creditcard")){
			holder.holderRowIcon.setImageResource(R.drawable.icon_edotc);
		}
		else if(EDOCUENTA_ICON.equals("2")){
			holder.holderRowIcon.setImageResource(R.drawable.icon_edotaxicard);
		}
		else if(EDOCUENTA_ICON.equals("3")){
			holder.holderRowIcon.setImageResource(R.drawable.icon_edoplus);
		}
		else if(EDOCUENTA_TYPE.equals("negative")){
			holder.holderRowIcon.setImageResource(R.drawable.icon_edodefaultmenos);
		}else if(EDOCUENTA_TYPE.equals("positive")){
			holder.holderRowIcon.setImageResource(R.drawable.icon_edodefaultmas);
		}

		//el holderRowAddress
		holder.holderRowAddress.setText(EDOCUENTA_ADDRESS);
		//el holderRowDate
		holder.holderRowDate.setText(EDOCUENTA_DATE);
		//el holderRowType
		if(EDOCUENTA_TYPE.equals("negative")){
			// The type alone picks the sign image, independent of the icon; values other than
			// "negative" and "positive" leave the image as it was.
			holder.holderRowType.setImageResource(R.drawable.icon_edomenos);
		}else if(EDOCUENTA_TYPE.equals("positive")){
			holder.holderRowType.setImageResource(R.drawable.icon_edomas);
		}

		//el holderRowValor
		holder.holderRowValor.setText(EDOCUENTA_VALOR);

		//el holderRowSaldo
		holder.holderRowSaldo.setText(EDOCUENTA_SALDO);

		return convertView;
	}
}
