package com.example.analoglib;

/**
 * ReceiveThread reuses one instance for all frames, so each field keeps its last value until a
 * frame of its type updates it.
 */
public class AnalogEntity {

	public String soilTemperatuer = "0";// 土壤温度
	public String airQuality = "0";// 空气质量
	public String temperatuer = "0";// 空气温度
	public String sumidity = "0";// 空气湿度
	public String light = "0";// 光照强度
	public String soilMoisture = "0";// 土壤湿度
	public String co2 = "0";// 二氧化碳浓度
	public String waterTemperature = "0";// 水温
	public String waterGage = "0";// 水 气压
	public String waterLevel = "0";// 水位
	public String windSpeed = "0";// 风速

	public boolean R_Fire = false;//火焰报警    true
	public boolean R_Smoke = false;//烟雾报警 true
	public boolean R_Body = false;//有人 true

	public String value = "0000000";// 4150返回值7个有效值
}
