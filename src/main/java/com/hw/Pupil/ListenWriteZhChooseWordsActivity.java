/*
 * Lets the user pick dictation words from several lessons and returns the choice as one boolean
 * array per lesson. Two modes share the content layout: all words, one titled grid per lesson
 * backed by CMyAdapter, and chosen words, one untitled grid backed by CMyAdapterChoosedWords.
 * m_selected, parallel to m_aryWordsPerClass, is the shared state that both adapters read and the
 * click handlers write; the lblChoosedCount label is kept in step with it, partly by increments.
 * Words beginning with "*" can be hidden by a star toggle whose state is saved in shared
 * preferences, and hiding them also deselects them. OK returns RE_OK with the arrays; back returns
 * RE_CANCEL.
 */
package com.hw.Pupil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.hw.Pupil.util.ExpandableHeightGridView;

public class ListenWriteZhChooseWordsActivity extends BaseActivity{
	public final static int ID = 1503011237;
	public final static String SELECTED = "i_Select";
	public final static String SELECTED_COUNT = "i_Select_count";
	public final static int RE_OK = 10;
	public final static int RE_CANCEL = 11;

	String[] m_aryClasses = null;
	String[][] m_aryWordsPerClass = null;
	/**
	 * m_selected[i][j] is true when word j of lesson i is chosen; it has the same shape as the
	 * words and starts all false.
	 */
	boolean[][] m_selected;
	boolean m_bShowStarWords; 
	
	@Override
	protected void OnBeforeBack() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_bShowSettingButton = true;
		m_bShowBackButton = true;
		super.onCreate(savedInstanceState);
		
		SetHeaderTitle("选择生词");
		SetReturnButtonTitle("< 取消");

		//——提取初始化参数
		Intent it = getIntent();
		m_aryClasses = it.getStringArrayExtra(ListenWriteZhActivity.CLASSES);
		// The words extra is an Object[] holding one String[] per lesson; loops elsewhere bound by
		// m_aryClasses.length index this array, so both need the same number of lessons.
		Object[] arys = (Object[])it.getSerializableExtra(ListenWriteZhActivity.WORDS);
		m_aryWordsPerClass = new String[arys.length][];
		m_selected = new boolean[arys.length][];
		for (int i = 0; i < arys.length; i++){
			m_aryWordsPerClass[i] = (String[])arys[i];
			m_selected[i] = new boolean[m_aryWordsPerClass[i].length];
		}
		
		SharedPreferences sp = m_app.GetSharedPreferences();
        // The key combines the activity's local class name with a suffix and matches the key
        // written when the toggle changes.
        m_bShowStarWords = sp.getBoolean(this.getLocalClassName() + "_show_star_words", false);
		((ToggleButton)findViewById(R.id.toggleButtonStar)).setChecked(m_bShowStarWords);  
        
		
		UpdateUI_ShowAllWords();
	}

	@Override
	protected int GetContentViewId() {
		return R.layout.listen_write_zh_choose_words;
	}
	
	//——————————————————————————————————————————事件处理、回调函数
	public void OnBtnClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:// 点确定
			// The count is used only to refuse an empty choice.
			int iCount = 0;
			int i = 0;
			for (i = 0; i < m_selected.length; i++){
				for (int j = 0; j < m_selected[i].length; j++){
					if (m_selected[i][j])
						iCount++;
				}
			}
			if (iCount == 0){
				Toast.makeText(this, "您还没有选择生词！", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent();
			// SELECTED_COUNT holds the number of lessons, not words: with three lessons the arrays
			// go under "i_Select0" to "i_Select2".
			intent.putExtra(SELECTED_COUNT, m_selected.length);
			
			for (i = 0; i < m_selected.length; i++)
				intent.putExtra(SELECTED + i, m_selected[i]);
			
			this.setResult(RE_OK, intent);
			finish();
			break;

		case R.id.rbtnAllWords: // 选择“所有字”
			RadioButton rbtnChoosedWords = (RadioButton) findViewById(R.id.rbtnChoosedWords);
			// Acts only when switching modes; the other radio button is unchecked by hand and the
			// grids are rebuilt for the new mode.
			if (rbtnChoosedWords.isChecked()) {
				rbtnChoosedWords.setChecked(false);
				UpdateUI_ShowAllWords();
				findViewById(R.id.rbtnChooseAll).setVisibility(View.VISIBLE);
				findViewById(R.id.rbtnChooseNone).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rbtnChoosedWords: // 选择“已选字”
			if (((RadioButton) findViewById(R.id.rbtnAllWords)).isChecked()) {
				((RadioButton) findViewById(R.id.rbtnAllWords)).setChecked(false);
				UpdateUI_ShowChoosedWords();
				findViewById(R.id.rbtnChooseAll).setVisibility(View.INVISIBLE);
				findViewById(R.id.rbtnChooseNone).setVisibility(View.INVISIBLE);
			}
			break;
			
			
		// Selecting all marks star words too, so they are cleared again when hidden, which also
		// recomputes the label.
		case R.id.rbtnChooseAll: // 选择“全选”
			UpdateUI_SelectAll(true);
			if (m_bShowStarWords == false)
				RemoveStarWordsFromSelection();
			break;
		case R.id.rbtnChooseNone: // 选择“全无”
			UpdateUI_SelectAll(false);
			break;
		case R.id.toggleButtonStar:
			m_bShowStarWords = ((ToggleButton) findViewById(R.id.toggleButtonStar)).isChecked();
			
			SharedPreferences.Editor editor = m_app.GetSharedPreferences().edit();
			editor.putBoolean(this.getLocalClassName() + "_show_star_words", m_bShowStarWords);
			// commit writes the preference synchronously before the grids are rebuilt.
			editor.commit();
			
			// Grids are rebuilt because each adapter captures the star setting when it is
			// constructed. They show all words, so the page goes back to that mode.
			UpdateUI_ShowAllWords();
			((RadioButton) findViewById(R.id.rbtnAllWords)).setChecked(true);
			((RadioButton) findViewById(R.id.rbtnChoosedWords)).setChecked(false);
			findViewById(R.id.rbtnChooseAll).setVisibility(View.VISIBLE);
			findViewById(R.id.rbtnChooseNone).setVisibility(View.VISIBLE);
			if (m_bShowStarWords == false)
				RemoveStarWordsFromSelection();
			break;
		}
	}
	

	/**
	 * 取消以"*"开头的生词的选择标记，并更新已选字数
	 */
	void RemoveStarWordsFromSelection(){
		// The label is recomputed from scratch, counting selected words that do not start with
		// "*".
		int iCount = 0;
		for (int i = 0; i < m_aryClasses.length; i++){
			for (int j = 0; j < m_aryWordsPerClass[i].length; j++){
				if (m_aryWordsPerClass[i][j].startsWith("*")){
					m_selected[i][j] = false;
				}
				else if (m_selected[i][j])
					iCount++;
			}
		}
		((TextView)findViewById(R.id.lblChoosedCount)).setText(String.valueOf(iCount));
	}
	/**
	 * 显示所有字（“选择“所有字””）<br/>
	 * 有多少课时，显示多少个控件（即列表框）
	 */
	void UpdateUI_ShowAllWords() {
		LinearLayout lyt = (LinearLayout) findViewById(R.id.lytContent);
		// Every lesson gets a newly inflated view and a new adapter, so old grids and their
		// adapters are discarded.
		lyt.removeAllViews();
		
		for (int i = 0; i < m_aryClasses.length; i++){
			View v = View.inflate(this, R.layout.lyt_zh_choose_words, null);
			TextView lbl = (TextView)v.findViewById(R.id.lblTitle);
			lbl.setText(m_aryClasses[i]);
			ExpandableHeightGridView gv = (ExpandableHeightGridView)v.findViewById(R.id.gridViewContent);
			gv.setExpanded(true);
			gv.setAdapter(new CMyAdapter(this, i, m_bShowStarWords));
			lyt.addView(v);
		}
	}
	/**
	 * 显示已选择的字（“选择“已选字”）<br/>
	 * 所有已选字显示在一个无标题的控件（即列表框）里
	 */
	void UpdateUI_ShowChoosedWords() {
		LinearLayout lyt = (LinearLayout) findViewById(R.id.lytContent);
		lyt.removeAllViews();
		
		View v = View.inflate(this, R.layout.lyt_zh_choose_words, null);
		TextView lbl = (TextView)v.findViewById(R.id.lblTitle);
		lbl.setText("");
		ExpandableHeightGridView gv = (ExpandableHeightGridView)v.findViewById(R.id.gridViewContent);
		gv.setExpanded(true);
		gv.setAdapter(new CMyAdapterChoosedWords(this));
		// The empty selector keeps taps in this read-only grid from being highlighted.
		gv.setSelector(R.drawable.empty_selector);
		lyt.addView(v);
	}
	
	/**
	 * 当选择“全选/全无“时调用<br/>
	 * 修改所有字的m_selected标记<br/>
	 * 修改已选字数<br/>
	 * 通知所有gridview刷新显示
	 */
	void UpdateUI_SelectAll(boolean bSelectAll){
		int iCount = 0;
		
		LinearLayout lyt = (LinearLayout) findViewById(R.id.lytContent);
		GridView gv = null;
		int i = 0;
		for (i = 0; i < m_selected.length; i++){
			// Adds every word, star words included, when selecting all;
			// RemoveStarWordsFromSelection lowers the count afterwards if they are hidden.
			iCount += m_selected[i].length;
			for (int j = 0; j < m_selected[i].length; j++)
				m_selected[i][j] = bSelectAll;
		}
		if (bSelectAll == false)
			iCount = 0;
		
		// 修改已选字数
		((TextView)findViewById(R.id.lblChoosedCount)).setText(String.valueOf(iCount));
		// 通知显示刷新
		for (i = 0; i < lyt.getChildCount(); i++){
			// Each child of lytContent is an inflated item with a grid, so this refresh works in
			// either mode.
			gv = (GridView)lyt.getChildAt(i).findViewById(R.id.gridViewContent);
			((BaseAdapter)gv.getAdapter()).notifyDataSetChanged();
		}
	}
	/**
	 * 根据选择/取消选择，修改已选个数
	 */
	void UpdateCount(boolean bSelect){
		TextView tv = ((TextView)findViewById(R.id.lblChoosedCount));
		// The count is parsed from the label, so the label must always hold an integer; the result
		// is clamped at zero.
		int count = Integer.valueOf(tv.getText().toString());
		count += (bSelect ? 1 : -1);
		if (count < 0)
			count = 0;
		tv.setText(String.valueOf(count));
	}
	/**
	 * 响应“所有字”gridview项目的点击<br/>
	 * 修改m_selected标记+已选字数
	 */
	void OnSelected(int iClass, String v, boolean bSelected){//字的选择回调
		String[] ary = m_aryWordsPerClass[iClass];
		for (int i = 0; i < ary.length; i++){
			// Matching is by text, so every equal word in the lesson gets the flag, while the
			// count moves by only one.
			if (ary[i].equals(v)){
				m_selected[iClass][i] = bSelected;
			}
		}
		UpdateCount(bSelected);
	}
	@Override
	public void onBackPressed() {
		// RE_CANCEL tells the caller to leave its selection unchanged.
		setResult(RE_CANCEL);
		super.onBackPressed();
	}
	
	
	/**
	 * 供“显示所有字”界面用<br/>
	 * 显示单个控件里的内容
	 */
	class CMyAdapter extends BaseAdapter{
		Context m_ctx;
		int m_iIdx;
		boolean m_bShowStartWords; 
		/**
		 * Counted once in the constructor; getCount subtracts it when star words are hidden.
		 */
		int m_iCountStart; // 以*开头的词个数
		public CMyAdapter(Context ctx,int iIdx, boolean bShowStartWords){
			m_ctx = ctx;
			m_iIdx = iIdx;
			m_bShowStartWords = bShowStartWords;
			for (int i = 0; i < m_aryWordsPerClass[m_iIdx].length; i++){
				if (m_aryWordsPerClass[m_iIdx][i].startsWith("*")){
					m_iCountStart++;
				}
			}
		}
		@Override
		public int getCount() {
			int iCount = m_aryWordsPerClass[m_iIdx].length;
			// For example, 10 words with 3 starred and stars hidden gives 7 items.
			return iCount + (m_bShowStartWords ? 0 : (-m_iCountStart));
		}
		@Override
		public Object getItem(int item) {
			return m_aryWordsPerClass[m_iIdx][GetWordIdx(item)];
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		/**
		 * The index in the class's words of the item shown at this position, hidden star words
		 * skipped.
		 */
		int GetWordIdx(int position){
			int idx = position;
			// Each hidden star word at or before the index pushes it one further. With A, *B, C
			// hidden, position 1: i=1 finds *B so idx becomes 2, i=2 finds C, and 2 is returned.
			for (int i = 0; i <= idx && i < m_aryWordsPerClass[m_iIdx].length; i++){
				if (m_bShowStartWords == false && m_aryWordsPerClass[m_iIdx][i].startsWith("*"))
					idx++;
			}
			return idx;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			position = GetWordIdx(position);
			TextView lblItem;
			// The click listener is attached only when a view is inflated; it reads the label's
			// text on click, so a recycled view still reports the word it currently shows.
			if(convertView==null) {
				convertView = View.inflate(m_ctx, R.layout.lyt_zh_words_choose_item, null);
				lblItem = (TextView)convertView.findViewById(R.id.lblItem);
				lblItem.setText(m_aryWordsPerClass[m_iIdx][position]);
				lblItem.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						RadioButton rbtnChoosedWords = (RadioButton)findViewById(R.id.rbtnChoosedWords);
						// Taps do nothing in chosen-words mode.
						if (rbtnChoosedWords.isChecked())
							return;
						TextView lbl = (TextView)v;
						// The view's selected state is flipped first and then passed on as the new
						// choice.
						lbl.setSelected(!lbl.isSelected());
						OnSelected(m_iIdx, lbl.getText().toString(), lbl.isSelected());
					}});
			}else{
				lblItem = (TextView)convertView.findViewById(R.id.lblItem);
				lblItem.setText(m_aryWordsPerClass[m_iIdx][position]);
			}
			// Selection is drawn from m_selected rather than kept on the view, since views are
			// recycled across positions.
			lblItem.setSelected(m_selected[m_iIdx][position]);
			return convertView;
		}
	}
	
	/**
	 * 供“显示已选字”界面用<br/>
	 * 显示单个控件里的内容
	 */
	class CMyAdapterChoosedWords extends BaseAdapter{
		Context m_ctx;
		public CMyAdapterChoosedWords(Context ctx){
			m_ctx = ctx;
		}
		@Override
		public int getCount() {
			// Recounted on every call, so the grid follows changes to m_selected after
			// notifyDataSetChanged.
			int count = 0;
			int i = 0;
			for (i = 0; i < m_selected.length; i++){
				for (int j = 0; j < m_selected[i].length; j++){
					if (m_selected[i][j])
						count++;
				}
			}
			return count;
		}
		@Override
		public Object getItem(int v) {
			int count = 0;
			int i = 0;
			// Returns the v-th selected word in lesson order, or null past the end: with flags
			// [[false, true], [true]], item 0 is lesson 0's second word and item 1 is lesson 1's
			// first.
			for (i = 0; i < m_selected.length; i++){
				for (int j = 0; j < m_selected[i].length; j++){
					if (m_selected[i][j]){
						if (count == v)
							return m_aryWordsPerClass[i][j];
						count++;
					}
				}
			}
			return null;
		}
		@Override
		public long getItemId(int v) {
			return v;
		}
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = View.inflate(m_ctx, R.layout.lyt_zh_words_choose_item, null);
			}
			TextView lblItem = (TextView)convertView.findViewById(R.id.lblItem);
			Object obj = getItem(index);
			lblItem.setText(obj.toString());
			// Every word here is chosen, so each label is always shown selected.
			lblItem.setSelected(true);
			return convertView;
		}
	}
	
}
