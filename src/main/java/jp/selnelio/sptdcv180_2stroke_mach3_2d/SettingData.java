/*
 * Holds one ignition configuration: a 20 by 12 angle map whose rows match RpmRange and whose
 * columns match LoadFactor, together with scalar limits and fixed-size text fields. The
 * constructor fills in default values. Copy overwrites this object's existing arrays element by
 * element, so references to them held elsewhere stay valid.
 */
package jp.selnelio.sptdcv180_2stroke_mach3_2d;

import java.util.Arrays;

public class SettingData {

	public int[][]	IgnAngl;
	public int 		IGcoilOnTime;
	public int		PickupBase;
	public int		RevLimit;
	public short	StrokeValue;
	public byte		dmy01;

	public int[]	RpmRange;
	public int[]	LoadFactor;
	public byte[]	FileName;
	public byte[]	Date;
	public byte[]	Time;
	public byte		dmy99;

	public SettingData()
	{
		// The array sizes here are the bounds that the loops in Copy assume.
		IgnAngl = new int[20][12];
		RpmRange = new int[20];
		LoadFactor	= new int[12];
		FileName = new byte[32];
		Date	 = new byte[10];
		Time	 = new byte[5];

		int i = 0;
		int val = 1000;

		//RPM Range
		for(i = 0; i < 20; i++)
		{
			RpmRange[i] = val;
			val += 500;
		}

		//Load Factor
		LoadFactor[0] = -30;
		LoadFactor[1] = 0;
		LoadFactor[2] = 5;
		LoadFactor[3] = 10;
		LoadFactor[4] = 15;
		LoadFactor[5] = 20;
		LoadFactor[6] = 30;
		LoadFactor[7] = 40;
		LoadFactor[8] = 50;
		LoadFactor[9] = 60;
		LoadFactor[10] = 80;
		LoadFactor[11] = 100;

		//IgnAngle
		for(int x = 0; x < 12; x++)
		{
			for(int y = 0; y < 20; y++)
			{
				IgnAngl[y][x] = 80;
			}
		}

		IGcoilOnTime	= 5000;
		PickupBase 		= 500;
		RevLimit		= 10000;
		StrokeValue 	= 40;

		//Filename/Date/Time初期
		Arrays.fill( FileName, (byte)0x20 );
		Arrays.fill( Date, (byte)0x20 );
		Arrays.fill( Time, (byte)0x20 );

	}


	/**
	 * copy must be non-null and have arrays at least as large as these. dmy01 and dmy99 are not
	 * copied.
	 */
	public void Copy(SettingData copy)
	{
		int x, y;

		//Ignition Angle
		for(x = 0; x < 20; x++)
		{
			for(y = 0; y < 12; y++)
			{
				this.IgnAngl[x][y] = copy.IgnAngl[x][y];
			}
		}

		this.IGcoilOnTime	= copy.IGcoilOnTime;
		this.PickupBase		= copy.PickupBase;
		this.RevLimit		= copy.RevLimit;
		this.StrokeValue	= copy.StrokeValue;

		//RPM Range
		for(x = 0; x < 20; x++)
		{
			this.RpmRange[x] = copy.RpmRange[x];
		}

		//Load Factor
		for(int i = 0; i < 12; i++)
		{
			this.LoadFactor[i] = copy.LoadFactor[i];
		}

		//Filename/Date/Time
		for(int i = 0; i < 32; i++)
		{
			this.FileName[i] = copy.FileName[i];
		}
		for(int i = 0; i < 10; i++)
		{
			this.Date[i] = copy.Date[i];
		}
		for(int i = 0; i < 5; i++)
		{
			this.Time[i] = copy.Time[i];
		}
	}

}
