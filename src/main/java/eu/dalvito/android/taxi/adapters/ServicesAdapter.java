/*
 * Renders services as list rows, picking a taxi or drink row layout by each service's type. Each
 * row is filled from the service's company name, its semicolon-separated params string and its
 * rating. The list is held by reference: setServices swaps it, getServices returns it, and callers
 * call notifyDataSetChanged afterwards. Rows of both types can mix in one list, so a recycled view
 * is reused only when its id matches the layout wanted.
 */
package eu.dalvito.android.taxi.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import eu.dalvito.android.taxi.GlobalSettings;
import eu.dalvito.android.taxi.R;
import eu.dalvito.android.taxi.dto.Service;

import java.util.List;
import java.util.StringTokenizer;

/**
 * Services list adapter
 */
public class ServicesAdapter extends BaseAdapter
{
  /**
   * The same list object the caller passed in; it is not copied here.
   */
  private List<Service> services;
  private Activity activity;

  public ServicesAdapter(Activity activity, List<Service> services)
  {
    this.services = services;
    this.activity = activity;
  }
  
  public void setServices(List<Service> services)
  {
    this.services = services;
  }

  public List<Service> getServices()
  {
    return services;
  }

  @Override
  public int getCount()
  {
    return services.size();
  }

  @Override
  public Object getItem(int position)
  {
    return services.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are positions, so they change when the list is replaced or resorted.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inf = activity.getLayoutInflater();
    View result = null;
    String serviceType = services.get(position).getType();

    // The type is compared from the constant side, so a null type matches neither branch.
    if( GlobalSettings.SERVICE_TYPE_TAXI.equals(serviceType) )
    {     
      // get the view
      if (convertView == null)
        result = inf.inflate(R.layout.service_t_row, parent, false);
      else
      {
        // convertView may be a drink row recycled from another position. Only a view carrying the
        // taxi row's id is refilled; anything else gets a new taxi row.
        if( convertView.getId() == R.id.viewServiceT ) result = convertView;
        else
          result = inf.inflate(R.layout.service_t_row, parent, false);
      }

      ((TextView) result.findViewById(R.id.txtCompanyName)).setText(services.get(position).getCompany().getName());

      // params: getin;km;waiting
      StringTokenizer st = new StringTokenizer(services.get(position).getParams(),
          ";");
      // params must hold at least three tokens, or nextToken throws NoSuchElementException.
      // Example: "30;25;5" gives get-in 30, ride 25 and waiting 5. StringTokenizer skips empty
      // fields, so "30;;5" yields only two tokens.
      String getIn = st.nextToken();
      String km = st.nextToken();
      String waiting = st.nextToken();

      ((TextView) result.findViewById(R.id.txtGetIn)).setText(parent.getContext()
          .getResources().getText(R.string.getin)
          + ": "
          + getIn
          + " "
          + parent.getContext().getResources().getText(R.string.czk));
      ((TextView) result.findViewById(R.id.txtKilometer)).setText(parent.getContext()
          .getResources().getText(R.string.ride)
          + ": "
          + km
          + " "
          + parent.getContext().getResources().getText(R.string.czkkm));
      ((TextView) result.findViewById(R.id.txtWaiting)).setText(parent.getContext()
          .getResources().getText(R.string.waiting)
          + ": "
          + waiting
          + " "
          + parent.getContext().getResources().getText(R.string.czkm));
    }
    else if( GlobalSettings.SERVICE_TYPE_DRINK.equals(serviceType) )
    {     
      // get the view
      if (convertView == null)
        result = inf.inflate(R.layout.service_d_row, parent, false);
      else    
      {
        // As in the taxi branch, a recycled view is refilled only if it carries the drink row's
        // id.
        if( convertView.getId() == R.id.viewServiceD )  result = convertView; 
        else
          result = inf.inflate(R.layout.service_d_row, parent, false);
      }

      ((TextView) result.findViewById(R.id.txtCompanyName)).setText(services.get(position).getCompany().getName());

      // params: getin;km;waiting;(skipped);minimum
      StringTokenizer st = new StringTokenizer(services.get(position).getParams(),
          ";");
      String getIn = st.nextToken();
      String km = st.nextToken();
      String waiting = st.nextToken();
      // The fourth token is read and discarded, so params need at least five tokens. Example:
      // "30;25;5;x;100" gives minimum 100.
      st.nextToken();
      String minimum = st.nextToken();

      ((TextView) result.findViewById(R.id.txtGetIn)).setText(parent.getContext()
          .getResources().getText(R.string.getin)
          + ": "
          + getIn
          + " "
          + parent.getContext().getResources().getText(R.string.czk));
      ((TextView) result.findViewById(R.id.txtKilometer)).setText(parent.getContext()
          .getResources().getText(R.string.ride)
          + ": "
          + km
          + " "
          + parent.getContext().getResources().getText(R.string.czkkm));
      ((TextView) result.findViewById(R.id.txtWaiting)).setText(parent.getContext()
          .getResources().getText(R.string.waiting)
          + ": "
          + waiting
          + " "
          + parent.getContext().getResources().getText(R.string.czkm));
      ((TextView) result.findViewById(R.id.txtMinimum)).setText(parent.getContext()
          .getResources().getText(R.string.minimum)
          + ": "
          + minimum
          + " "
          + parent.getContext().getResources().getText(R.string.czk));
      // A minimum of exactly "0" hides the line but keeps its space. Visibility is set in both
      // branches because a recycled row may carry the previous row's setting. A value such as
      // "0.0" does not equal "0" and stays visible.
      if( "0".equals(minimum) ) ((TextView) result.findViewById(R.id.txtMinimum)).setVisibility(View.INVISIBLE);
      else
        ((TextView) result.findViewById(R.id.txtMinimum)).setVisibility(View.VISIBLE);
    }
    
    ((RatingBar)result.findViewById(R.id.rating)).setRating((float) services.get(position).getRating());

    return result;
  }

}
